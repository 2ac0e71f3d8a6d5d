/*
 * Wraps the storage encryption settings, defaulting to StorageEncryptionConfig.default().
 */
package config

class StorageConfig(val storageEncryptionConfig: StorageEncryptionConfig) {

    companion object {
        fun default(): StorageConfig {
            return StorageConfig(
                StorageEncryptionConfig.default()
            )
        }
    }

    override fun toString(): String {
        return "(storageEncryptionConfig=$storageEncryptionConfig)"
    }
}
