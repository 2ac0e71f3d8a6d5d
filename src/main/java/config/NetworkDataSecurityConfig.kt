/*
 * Carries an encryption switch plus two encoded keys, one for debug and one for release builds;
 * default() turns encryption off. toString omits the debug key.
 */
package config

class NetworkDataSecurityConfig(val isEncryptionEnabled: Boolean,
                                val encryptionEncodedDebugKey: String,
                                val encryptionEncodedReleaseKey: String) {
    companion object {
        @JvmStatic
        fun default(): NetworkDataSecurityConfig {
            // Arguments are positional: the encryption flag, then the debug key, then the release
            // key.
            return NetworkDataSecurityConfig(
                false,
                "",
                ""
            )
        }
    }

    override fun toString(): String {
        return "NetworkDataSecurityConfig(isEncryptionEnabled=$isEncryptionEnabled, encryptionKey=$encryptionEncodedReleaseKey)"
    }
}
