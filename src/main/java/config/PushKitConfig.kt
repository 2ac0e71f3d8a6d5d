/*
 * Holds the PushKit registration flag, off by default. toString labels it
 * isTokenRegistrationEnabled rather than by the property name.
 */
package config

class PushKitConfig(val isRegistrationEnabled: Boolean) {

    companion object {

        @JvmStatic
        fun default(): PushKitConfig {
            return PushKitConfig(isRegistrationEnabled = false)
        }
    }

    override fun toString(): String {
        return "(isTokenRegistrationEnabled=$isRegistrationEnabled)"
    }
}
