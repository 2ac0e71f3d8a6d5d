/*
 * Holds an active flag, an optional owning Campaign and three key sets that keep insertion order.
 */
package app.cards

import display.Campaign

internal class CardTrackingState {
    var active = false
    var owner: Campaign? = null

    val activeKeys = LinkedHashSet<String>()

    val pendingKeys = LinkedHashSet<String>()

    val deliveredKeys = LinkedHashSet<String>()
}
