/*
 * Bundles notification settings: small and large icon values, a color, and flags for multiple
 * notifications in the drawer, back-stack building and large-icon display.
 */
package config

class NotificationMetaConfig(val smallIcon: Int,
                             val largeIcon: Int,
                             val notificationColor: Int,
                             val isMultipleNotificationInDrawerEnabled: Boolean,
                             val isBuildingBackStackEnabled: Boolean,
                             val isLargeIconDisplayEnabled: Boolean) {

    companion object {
        @JvmStatic
        fun default(): NotificationMetaConfig {
            // Sets all three Int fields to -1, turns multiple notifications in the drawer off, and
            // turns back-stack building and large-icon display on.
            return NotificationMetaConfig(
                smallIcon = -1,
                largeIcon = -1,
                notificationColor = -1,
                isMultipleNotificationInDrawerEnabled = false,
                isBuildingBackStackEnabled = true,
                isLargeIconDisplayEnabled = true
            )
        }
    }

    override fun toString(): String {
        // The output starts with a bare parenthesis and no class name, for example (smallIcon=-1,
        // largeIcon=-1, … ) for the defaults.
        return "(smallIcon=$smallIcon, " +
                "largeIcon=$largeIcon, " +
                "notificationColor=$notificationColor,"+
                "isMultipleNotificationInDrawerEnabled=$isMultipleNotificationInDrawerEnabled, " +
                "isBuildingBackStackEnabled=$isBuildingBackStackEnabled, " +
                "isLargeIconDisplayEnabled=$isLargeIconDisplayEnabled" +
                ")"
    }
}
