/*
 * Holds the single activity name that TrackingConfig always adds to its opt-out names.
 */
package config

object PermissionOptOutActivityNames {
    val activityNames: Set<String> = setOf(
        "com.moengage.pushbase.internal.activity.PermissionActivity"
    )
}
