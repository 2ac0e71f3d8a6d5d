/*
 * Holds the periodic sync switch, its interval and a background sync flag. default() enables both
 * kinds of sync and sets the interval to -1L. The background flag repeats the one that
 * BackgroundSyncConfig carries.
 */
package config

class SyncConfig(
    val isPeriodicSyncEnabled: Boolean,
    val periodicSyncInterval: Long,
    val isBackgroundSyncEnabled: Boolean
) {

    companion object {
        @JvmStatic
        fun default(): SyncConfig {
            return SyncConfig(isPeriodicSyncEnabled = true,
                periodicSyncInterval = -1L,
                isBackgroundSyncEnabled = true)
        }
    }

    override fun toString(): String {
        return "(isPeriodicSyncEnabled=$isPeriodicSyncEnabled, " +
                "periodicSyncInterval=$periodicSyncInterval, " +
                "isBackgroundSyncEnabled=$isBackgroundSyncEnabled)"
    }
}
