// Stand-in for the MoEngage SDK's MoEFireBaseHelper (marketing SDK, not served): keeps the push
// payloads and tokens passed on to MoEngage.
package com.moengage.firebase

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class MoEFireBaseHelper private constructor() {

    val payloads: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    val tokens: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Only stores the payload, whereas the MoEngage SDK handles the push and shows its
     * notification.
     */
    fun passPushPayload(context: Context, payload: Map<String, String>) {
        payloads.add(payload)
    }

    fun passPushToken(context: Context, token: String) {
        tokens.add(token)
    }

    companion object {
        private val instance = MoEFireBaseHelper()

        @JvmStatic
        fun getInstance(): MoEFireBaseHelper = instance
    }
}
