/*
 * Aggregates push settings as mutable vars: a token retry interval plus the notification meta, FCM
 * and PushKit configs. default() uses 20L for the interval and each nested config's own default().
 */
package config

class PushConfig(
    var tokenRetryInterval: Long,
    var meta: NotificationMetaConfig,
    var fcm: FcmConfig,
    var pushKit: PushKitConfig
) {
    companion object {

        @JvmStatic
        fun default(): PushConfig {
            return PushConfig(
                20L,
                NotificationMetaConfig.default(),
                FcmConfig.default(),
                PushKitConfig.default()
            )
        }
    }

    override fun toString(): String {
        return "(tokenRetryInterval=$tokenRetryInterval, " +
                "meta=$meta, " +
                "fcm=$fcm, " +
                "pushKit=$pushKit)"
    }
}
