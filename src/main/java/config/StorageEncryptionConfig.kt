/*
 * Holds the storage encryption flag, which default() leaves off; toString prints it as
 * isStorageEncryptionEnabled.
 */
package config

class StorageEncryptionConfig(val isEncryptionEnabled: Boolean) {
    companion object {
        fun default(): StorageEncryptionConfig {
            return StorageEncryptionConfig(
                isEncryptionEnabled = false
            )
        }
    }

    override fun toString(): String {
        return "(isStorageEncryptionEnabled=$isEncryptionEnabled)"
    }
}
