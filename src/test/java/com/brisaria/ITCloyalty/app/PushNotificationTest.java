/*
 * Feeds push messages straight to MyFirebaseMessagingService and checks what they leave behind.
 * Messages carrying an info object leave latestUpdate rows and raise latestUpdateRequired, and
 * notifications are posted to the shadow NotificationManager. A message is shown only once
 * application_data holds a userAccountId row. Its picture comes from the LocalServer at the info's
 * blobKey, so notifications are awaited with the main looper idled. AppConfig entries a test
 * changes are static and are set back before the test ends.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.brisaria.ITCloyalty.db.Database;
import com.dravalor.scaffolder.plugin.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Push messages to MyFirebaseMessagingService: the stored update and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private LocalServer server;
    private MyFirebaseMessagingService service;
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // The service writes into latestUpdate, so the app's tables are created first.
        Jobs.createTables(RuntimeEnvironment.getApplication());
        // application_data here has property and value columns; whether a push is shown depends on
        // its userAccountId row.
        Database.execSQL("CREATE TABLE application_data (property TEXT, value TEXT)");
        server = LocalServer.start(0);
        // The default picture address points at the local server rather than an outside host.
        AppConfig.getConfig().put("DEFAULT_NO_IMAGE_URL", server.url("/images/DefaultNoImage.png"));
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The whole payload travels as one JSON string under the key message.
     */
    private static RemoteMessage push(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        return new RemoteMessage(data);
    }

    private List<Notification> awaitNotifications(int count) throws Exception {
        Jobs.await("the notification", () -> {
            // Each poll idles the main looper so work posted to it, such as showing the
            // notification, can run.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(notifications).getAllNotifications().size() >= count;
        });
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void storedPushIsShownWithItsPictureAndOpensTheStartScreen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the picture the service downloads can be decoded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("/files/offer.png", png.toByteArray());
        Database.execSQL("INSERT INTO application_data VALUES ('userAccountId', 'u1')");
        JSONObject info = new JSONObject().put("isInsert", "true").put("description", "Double points today")
                .put("notificationNumber", "7").put("category", "Offers").put("userName", "u1")
                .put("blobKey", server.url("/files/offer.png")).put("campaign", "dec");
        AppConstants.latestUpdateRequired = false;          // the page has read every update

        service.onMessageReceived(push(new JSONObject().put("userName", "u1").put("category", "Offers")
                .put("info", info.toString()).toString()));
        // An info with isInsert true stores the update and raises the flag again.
        assertTrue(AppConstants.latestUpdateRequired);

        JSONArray stored = Database.readRecords("latestUpdate", "");
        assertEquals("Double points today", stored.getJSONObject(0).getString("description"));
        assertEquals("u1", stored.getJSONObject(0).getString("recipient"));
        Notification shown = awaitNotifications(1).get(0);
        assertEquals("ITC Loyalty", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double points today", shown.extras.getString(Notification.EXTRA_TEXT));
        // The loaded picture makes the notification use BigPictureStyle.
        assertEquals("android.app.Notification$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        // The tap intent has to carry FLAG_IMMUTABLE, which newer Android versions demand of
        // PendingIntents in some form.
        assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ApplicateProject.class.getName(), tap.getComponent().getClassName());
        // The tap carries the push as a JSON string with type notification; campaign, which plays
        // no other part, comes through inside otherKeys.
        JSONObject message = new JSONObject(tap.getStringExtra("message"));
        assertEquals("notification", message.getString("type"));
        assertTrue(message.getString("otherKeys").contains("campaign"));

        // The second push points at a file the server does not have and drops campaign.
        info.put("description", "Ends tonight").put("blobKey", server.url("/files/missing.png")).remove("campaign");
        service.onMessageReceived(push(new JSONObject().put("userName", "u1").put("category", "Offers")
                .put("info", info.toString()).toString()));
        // The notification is picked by its text, so nothing depends on the order of the shadow's
        // list.
        Notification later = awaitNotifications(2).stream()
                .filter(n -> "Ends tonight".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals(null, later.extras.getString(Notification.EXTRA_TEMPLATE));   // no earlier picture
    }

    @Test
    public void plainPushUsesBigTextAndIsOnlyShownToAStoredAccount() throws Exception {
        // The title is read from the push field named by this key, here subcategory.
        AppConfig.getConfig().put("PUSHUP_NOTIFICATION_TITLE_KEY", "subcategory");
        String plain = new JSONObject().put("userName", "u1").put("category", "News").put("subcategory", "Store news")
                .put("payload", "Shop opens at ten").toString();

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no thumbnail to load: built at once
        // Nobody is shown this first push: application_data has no userAccountId row yet.
        service.onMessageReceived(push(plain));
        shadowOf(Looper.getMainLooper()).idle();
        Database.execSQL("INSERT INTO application_data VALUES ('userAccountId', 'u1')");
        service.onMessageReceived(push(plain));

        List<Notification> shown = awaitNotifications(1);
        // Only the second push, sent after the account row exists, was shown.
        assertEquals(1, shown.size());
        assertEquals("Store news", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.app.Notification$BigTextStyle", shown.get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        // A message without info stores nothing in latestUpdate.
        assertEquals(0, Database.readRecords("latestUpdate", "").length());
        AppConfig.getConfig().put("PUSHUP_NOTIFICATION_TITLE_KEY", "");

        // The payload {"category":"delta"} is not handled, and the exception reaches the caller of
        // onMessageReceived.
        assertThrows(UnsupportedOperationException.class,
                () -> service.onMessageReceived(push("{\"category\":\"delta\"}")));
    }

    @Test
    public void aPushIsShownUnderTheAppNameWhenNoTitleKeyIsSet() throws Exception {
        // With no title key configured, the notification takes the app name as its title.
        AppConfig.getConfig().remove("PUSHUP_NOTIFICATION_TITLE_KEY");
        Database.execSQL("INSERT INTO application_data VALUES ('userAccountId', 'u1')");
        try {
            service.onMessageReceived(push(new JSONObject().put("userName", "u1").put("category", "News")
                    .put("payload", "Shop opens at ten").toString()));
            assertEquals("ITC Loyalty", awaitNotifications(1).get(0).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // AppConfig is static, so the key is restored even when the assert fails.
            AppConfig.getConfig().put("PUSHUP_NOTIFICATION_TITLE_KEY", "");
        }
    }
}
