/*
 * Checks how CustomFirebase routes Firebase traffic. Data messages whose push_from is moengage go
 * to MoEngage's helper. Every other message is handed to Flutter's messaging service, and new
 * tokens go to MoEngage. The recorders on both sides are shared between tests, so they are emptied
 * before the service is built, and each count below starts from zero.
 */
package com.brisaria.ITCloyalty.app

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.firebase.MoEFireBaseHelper
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomFirebaseTest {

    /**
     * Each pair becomes a string extra of the Bundle, so the message's data map holds exactly
     * these keys and nothing else.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun moEngagePushesGoToMoEngageOthersToFlutterTokensToMoEngage() {
        val moEngage = MoEFireBaseHelper.getInstance()
        listOf(moEngage.payloads, moEngage.tokens, MoEAnalyticsHelper.trackedEvents,
            FlutterFirebaseMessagingService.received).forEach { it.clear() }
        val service = Robolectric.buildService(CustomFirebase::class.java).create().get()

        // A MoEngage push that carries a title records no event. One with only push_from is
        // counted as SILENT_PUSH. Both payloads are still passed on to MoEngage, in arrival order.
        service.onMessageReceived(push("push_from" to "moengage", "gcm_title" to "Offer"))
        assertEquals(emptyList<String>(), MoEAnalyticsHelper.trackedEvents)
        service.onMessageReceived(push("push_from" to "moengage"))
        assertEquals(listOf("SILENT_PUSH"), MoEAnalyticsHelper.trackedEvents)
        assertEquals(listOf(mapOf("push_from" to "moengage", "gcm_title" to "Offer"), mapOf("push_from" to "moengage")),
            moEngage.payloads)

        service.onMessageReceived(push("order" to "42"))
        assertEquals(mapOf("order" to "42"), FlutterFirebaseMessagingService.received.single().data)
        // Still two: the order message went to Flutter only.
        assertEquals(2, moEngage.payloads.size)

        service.onNewToken("token-1")
        assertEquals(listOf("token-1"), moEngage.tokens)
    }
}
