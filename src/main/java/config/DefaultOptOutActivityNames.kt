/*
 * Fixed, fully qualified activity class names that every OptOutConfig merges into its
 * activityNames, whatever classes the caller passes.
 */
package config

object DefaultOptOutActivityNames {
    val activityNames: Set<String> = setOf(
        "com.moengage.pushbase.activities.PushTracker",
        "com.moengage.pushbase.activities.SnoozeTracker",
        "com.moengage.integrationverifier.internal.IntegrationVerificationActivity",
        "com.moengage.pushbase.internal.activity.PermissionActivity"
    )
}
