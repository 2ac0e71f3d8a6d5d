/*
 * Receives Firebase Cloud Messaging events and routes each push by its data. Payloads from
 * MoEngage go to the MoEngage Firebase helper, and silent ones are first tracked as a
 * "SILENT_PUSH" event. Every other message is handed to a new Flutter messaging service instance,
 * and each new token is passed to MoEngage.
 */
package com.brisaria.ITCloyalty.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.firebase.MoEFireBaseHelper
import com.moengage.pushbase.MoEPushHelper
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

class CustomFirebase : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val app = application
        if (MoEPushHelper.getInstance().isFromMoEngagePlatform(message.data)) {
            if (MoEPushHelper.getInstance().isSilentPush(message.data)) {
                MoEAnalyticsHelper.trackEvent(app!!, "SILENT_PUSH", Properties())
            }
            MoEFireBaseHelper.getInstance().passPushPayload(app!!, message.data)
        } else {
            FlutterFirebaseMessagingService().onMessageReceived(message)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val app = application
        MoEFireBaseHelper.getInstance().passPushToken(app!!, token)
    }
}
