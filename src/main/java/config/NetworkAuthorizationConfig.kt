/*
 * Holds the JWT switch for network requests, off by default; it is a var, so it can change after
 * construction.
 */
package config

class NetworkAuthorizationConfig(var isJwtEnabled: Boolean) {

    companion object {
        @JvmStatic
        fun default(): NetworkAuthorizationConfig {
            return NetworkAuthorizationConfig(
                isJwtEnabled = false
            )
        }
    }

    override fun toString(): String {
        return "NetworkAuthorizationConfig(isJwtEnabled=$isJwtEnabled)"
    }
}
