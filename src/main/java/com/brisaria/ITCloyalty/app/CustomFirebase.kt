package com.brisaria.ITCloyalty.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import qf.e_2
import rf.b_2
import xj.a_2

class CustomFirebase : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val app = application
        // The data map decides the path. Only messages that pass the first check are handled here.
        if (a_2.b.a().g(message.data)) {
            if (a_2.b.a().h(message.data)) {
                b_2.a_5.r(app!!, "SILENT_PUSH", e_2())
            }
            ai.a_2.b.a().e(app!!, message.data)
        } else {
            // Everything else goes to the Flutter Firebase messaging service.
            FlutterFirebaseMessagingService().onMessageReceived(message)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val app = application
        // Each refreshed token is passed on with the application context.
        ai.a_2.b.a().f(app!!, token)
    }
}
