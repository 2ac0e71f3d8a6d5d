/*
 * Holds a single background sync flag, with a default() factory that turns it on and a toString
 * for logs.
 */
package config

class BackgroundSyncConfig(val isBackgroundSyncEnabled: Boolean) {

    companion object {
        @JvmStatic
        fun default(): BackgroundSyncConfig {
            return BackgroundSyncConfig(isBackgroundSyncEnabled = true)
        }
    }

    override fun toString(): String {
        return "(isBackgroundSyncEnabled=$isBackgroundSyncEnabled)"
    }
}
