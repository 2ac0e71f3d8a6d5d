// Stand-in for the MoEngage SDK's MoEPushHelper (marketing SDK, not served). Its own rule: a MoEngage
// push carries push_from=moengage; a silent one has nothing to show (no gcm_title, no gcm_alert).
package com.moengage.pushbase

class MoEPushHelper private constructor() {

    fun isFromMoEngagePlatform(data: Map<String, String>): Boolean = data["push_from"] == "moengage"

    fun isSilentPush(data: Map<String, String>): Boolean =
        isFromMoEngagePlatform(data) && data["gcm_title"].isNullOrEmpty() && data["gcm_alert"].isNullOrEmpty()

    companion object {
        private val instance = MoEPushHelper()

        @JvmStatic
        fun getInstance(): MoEPushHelper = instance
    }
}
