/*
 * Internal IllegalStateException subtype that only carries a message string.
 */
package exception

internal class UnexpectedStateException(exception: String) : IllegalStateException(exception)
