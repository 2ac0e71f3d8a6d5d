/*
 * Flags whether a report-add request authenticates and closes its connection afterwards.
 */
package sdk.batch

data class ReportAddMeta(
    val shouldCloseConnectionAfterRequest: Boolean,
    val shouldAuthenticateRequest: Boolean
)
