/*
 * Holds one FCM registration flag, which default() enables; toString renders it for logging.
 */
package config

class FcmConfig(val isRegistrationEnabled: Boolean) {

    companion object {
        @JvmStatic
        fun default(): FcmConfig {
            return FcmConfig(isRegistrationEnabled = true)
        }
    }

    override fun toString(): String {
        return "(isRegistrationEnabled=$isRegistrationEnabled)"
    }

}
