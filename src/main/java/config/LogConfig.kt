/*
 * Pairs an android.util.Log level with whether logging stays on in release builds; default() picks
 * Log.DEBUG and keeps release logging off.
 */
package config

import android.util.Log

class LogConfig(val level: Int, val isEnabledForReleaseBuild: Boolean) {

    companion object {
        @JvmStatic
        fun default(): LogConfig {
            return LogConfig(
                level = Log.DEBUG,
                isEnabledForReleaseBuild = false
            )
        }
    }

    override fun toString(): String {
        return "LogConfig(level=$level, isEnabledForReleaseBuild=$isEnabledForReleaseBuild)"
    }
}
