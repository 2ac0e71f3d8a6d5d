// Stand-in for the firebase_messaging Flutter plugin's messaging service (not served): keeps the
// messages handed to it, which the plugin would pass on to Dart.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {

    /** The messages received, in order. */
    public static final List<RemoteMessage> received = new CopyOnWriteArrayList<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        received.add(remoteMessage);
    }
}
