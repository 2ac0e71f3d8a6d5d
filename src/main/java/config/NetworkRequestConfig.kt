/*
 * Groups the data-security and authorization settings for network requests with a
 * connection-caching flag. default() builds each nested config from its own default() and enables
 * caching. The security config is a var that can be replaced later; the authorization reference is
 * fixed, though its JWT flag stays mutable.
 */
package config

class NetworkRequestConfig(
    var networkDataSecurityConfig: NetworkDataSecurityConfig,
    val networkAuthorizationConfig: NetworkAuthorizationConfig,
    val shouldCacheConnection: Boolean
) {

    companion object {
        @JvmStatic
        fun default(): NetworkRequestConfig {
            return NetworkRequestConfig(
                NetworkDataSecurityConfig.default(),
                NetworkAuthorizationConfig.default(),
                true
            )
        }
    }

    override fun toString(): String {
        // Nested configs render through their own toString overrides.
        return "NetworkRequestConfig(" +
                "networkDataSecurityConfig=$networkDataSecurityConfig, " +
                "networkAuthorizationConfig=$networkAuthorizationConfig, " +
                "shouldCacheConnection=$shouldCacheConnection" +
                ")"
    }
}
