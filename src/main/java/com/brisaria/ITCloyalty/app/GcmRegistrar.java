/*
 * Caches the push token in the "GCM_REGISTRATION" preferences and copies it into
 * ServerUtilities.deviceID before each callback, so the callback can already use that field. The
 * stored path answers before register returns; the Firebase path answers later.
 */
package com.brisaria.ITCloyalty.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the app for push (Firebase Cloud Messaging). A token stored by an earlier registration is
 * answered at once with isNewRegistration false; otherwise a new token is asked for, stored and
 * answered later with true. When no token can be had the answer is "".
 */
public class GcmRegistrar {

    public interface RegistrationCallback {
        void onRegistered(String regId, boolean isNewRegistration);
    }

    private static final Logger logger = LoggerFactory.getLogger(GcmRegistrar.class);
    private final SharedPreferences prefs;
    /**
     * Only written into the error log here.
     */
    private final String senderId;

    public GcmRegistrar(Context context, String senderId) {
        this.prefs = context.getSharedPreferences("GCM_REGISTRATION", Context.MODE_PRIVATE);
        this.senderId = senderId;
    }

    public void register(final RegistrationCallback callback) {
        // An empty stored value counts as none and sends the call to Firebase below.
        String stored = prefs.getString("regId", "");
        if (!stored.isEmpty()) {
            ServerUtilities.deviceID = stored;
            callback.onRegistered(stored, false);
            return;
        }
        try {
            // The listener runs later, once Firebase answers; register has already returned by
            // then.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    // commit writes synchronously, so the token is on disk before the callback
                    // runs.
                    prefs.edit().putString("regId", task.getResult()).commit();
                    ServerUtilities.deviceID = task.getResult();
                    callback.onRegistered(task.getResult(), true);
                } else {
                    logger.error("No push token for sender " + senderId, task.getException());
                    // Nothing is stored on failure, so the next register call asks Firebase again.
                    callback.onRegistered("", false);
                }
            });
        } catch (IllegalStateException e) {
            // no Firebase app in this process (the app ships no Firebase project values)
            logger.error("No push registration: " + e.getMessage());
            callback.onRegistered("", false);
        }
    }
}
