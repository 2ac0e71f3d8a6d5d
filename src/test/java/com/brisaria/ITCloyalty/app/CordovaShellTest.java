/*
 * Robolectric tests driving the Cordova start screen ApplicateProject and GPSActivity. The static
 * start helper fakes an installed, signed package, builds the activity through its lifecycle and
 * runs pending main-thread work. loaded and startedServices then read what the activity did. Tests
 * cover a normal start, refusal on a rooted device or a mismatched signature, notification links,
 * permission results, location-settings results and GPSActivity's "Y" or "N" answer. Static flags
 * shared across tests are restored after each test.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisaria.ITCloyalty.db.Database;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The Cordova shell's start screen (ApplicateProject) and GPSActivity. */
@RunWith(RobolectricTestRunner.class)
public class CordovaShellTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        // These statics outlive a single test in the same process, so each is put back to the
        // value the other tests assume.
        AppConstants.LOCATION_SERVICE_ENABLED = false;
        AppConstants.latestUpdateRequired = true;
        ApplicateProject.skipPermissionCheck = true;
        SignatureHasher.APP_SIGNATURE = "";
    }

    /** The device's part (a signed, versioned install), then the start screen as the system starts it. */
    static ApplicateProject start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Signature parses its string as hex, so the certificate bytes are {1, 2}. The signature
        // test hashes exactly those bytes to get a match.
        info.signatures = new Signature[]{new Signature("0102")};
        // The normal-start test expects this version to be stored as "APP_VERSION".
        info.versionName = "2.1";
        // a new process: the receiver that earlier tests' start screens registered is gone
        LocalBroadcastManager.getInstance(app).unregisterReceiver(LocationServiceRestarterBroadcaster.receiver);
        // setup runs create, start, post-create, resume and visible. The looper idle then runs
        // whatever those steps posted.
        ApplicateProject activity = Robolectric.buildActivity(ApplicateProject.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The address the Cordova WebView loaded, or null when none was loaded. */
    static String loaded(Activity activity) {
        // Gives null when the activity has no view with this id, as after a refused start.
        WebView webView = activity.findViewById(100);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call consumes a queued start, so a later call returns only
        // services started since the previous one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void startLoadsTheEntryPageStartsServicesAndCreatesTables() {
        // This flag makes the start also launch LocationService, the third name in the list below.
        AppConstants.LOCATION_SERVICE_ENABLED = true;
        assertEquals("https://localhost/index.html", loaded(start(new Intent())));
        // The list gives the order in which the start screen launched its services.
        assertEquals(Arrays.asList(".DownloadService", ".NewLocationService", ".LocationService"), startedServices());
        assertTrue(Database.checkExistingTables("AppsJobs") && Database.checkExistingTables("latestUpdate"));
        assertFalse(AppConstants.latestUpdateRequired);
        assertEquals(app.getPackageName(), app.getSharedPreferences("APP_DETAILS", 0).getString("PACKAGE_NAME", null));
        assertEquals("2.1", app.getSharedPreferences("APP_DETAILS", 0).getString("APP_VERSION", null));

        // The receiver that start registered handles this broadcast by starting both location
        // services again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("FETCHLOCATION_OREO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(".NewLocationService", ".LocationService"), startedServices());
    }

    @Test
    public void rootedDeviceOrAnotherKeyStopsTheStartAndANotificationPicksThePage() throws Exception {
        // "test-keys" makes the device count as rooted, so no page is loaded and no service is
        // started.
        ShadowBuild.setTags("test-keys");
        ApplicateProject rooted = start(new Intent());
        assertNull(loaded(rooted));
        assertEquals(0, startedServices().size());

        ShadowBuild.setTags("release-keys");
        // The hash of {9} cannot match the certificate bytes {1, 2}, so the start is refused. trim
        // removes the newline that Base64.DEFAULT appends.
        SignatureHasher.APP_SIGNATURE = SignatureHasher.hash(new byte[]{9}).trim();   // signed with "0102"
        assertNull(loaded(start(new Intent())));
        assertEquals(0, startedServices().size());
        SignatureHasher.APP_SIGNATURE = SignatureHasher.hash(new byte[]{1, 2}).trim();
        String message = "{\"category\":\"offer\",\"url\":\"https://localhost/offers.html\"}";
        // A message extra whose JSON has a url opens that page instead of the entry page.
        assertEquals("https://localhost/offers.html", loaded(start(new Intent().putExtra("message", message))));
        // Invalid JSON, and JSON without a url, both fall back to the entry page.
        assertEquals("https://localhost/index.html", loaded(start(new Intent().putExtra("message", "{not json"))));
        assertEquals("https://localhost/index.html", loaded(start(new Intent().putExtra("message", "{}"))));
    }

    @Test
    public void permissionAnswersStartServicesAndAnswerTheWebApp() throws Exception {
        ApplicateProject activity = start(new Intent());
        // This call discards the services the start launched, so the next assertion sees only what
        // the permission result starts.
        startedServices();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(location);
        // A granted location result with request code 0 starts NewLocationService alone.
        activity.onRequestPermissionsResult(0, location, new int[]{0});
        assertEquals(Arrays.asList(".NewLocationService"), startedServices());

        // strict mode (the shipped setting), skip flag on: the web app's request is answered
        List<String> answers = new ArrayList<>();
        CallbackContext callback = new CallbackContext("perm", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // The status is an ordinal, so it is mapped to its enum name, "OK" or "ERROR", to
                // make the answers readable.
                answers.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        PermissionHelper.getInstance().requestPermissions(callback, camera, 121, activity);
        assertEquals(121, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial makes handlePermissions send an error naming the camera permission and clear
        // the kept callback.
        activity.onRequestPermissionsResult(121, camera, new int[]{-1});
        // The request is made again because the first answer cleared the callback. Without it, the
        // granted result below would send nothing.
        PermissionHelper.getInstance().requestPermissions(callback, camera, 121, activity);
        shadowOf(app).grantPermissions(camera);
        activity.onRequestPermissionsResult(121, camera, new int[]{0});
        assertEquals(Arrays.asList("ERROR android.permission.CAMERA", "OK GRANTED"), answers);

        // strict mode, skip flag off: the dialogs
        ApplicateProject.skipPermissionCheck = false;
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // Denied without a rationale, the result shows the "Permissions Not Granted" dialog.
        activity.onRequestPermissionsResult(124, phone, new int[]{-1});
        assertEquals("Permissions Not Granted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], true);
        // Once the system wants a rationale shown, the same denial shows "Need Permission"
        // instead.
        activity.onRequestPermissionsResult(124, phone, new int[]{-1});
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Permission", shadowOf(again).getTitle());
        // The positive button asks again, and the assertion below expects request code 100.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationSettingsAreCheckedAndTheAnswerTracked() throws Exception {
        ApplicateProject activity = start(new Intent());
        activity.enableLocation(activity);     // the settings client fails here as without Play services
        shadowOf(Looper.getMainLooper()).idle();
        // Results for request 1001 are tracked as events, "ok" for RESULT_OK and "cancel"
        // otherwise, as the assertion below shows.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(Tracker.events.containsAll(
                Arrays.asList("GPSEnable/ok/GPSEnableAction", "GPSEnable/cancel/GPSEnableAction")));

        // Play services' answer "location is off" (8502) to the settings check made once connected
        Field check = ApplicateProject.class.getDeclaredField("settingsResult");
        check.setAccessible(true);
        // The private pending result is replaced by one that is already complete, so onConnected
        // reads this status without any Play services call.
        check.set(activity, PendingResults.immediatePendingResult(new LocationSettingsResult(new Status(8502), null)));
        // A null Bundle is passed as the connection hint.
        activity.onConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location is disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsActivityAnswersWhetherGpsIsOn() {
        GPSActivity on = Robolectric.buildActivity(GPSActivity.class).setup().get();
        // A successful settings result makes GPSActivity finish with "Y" at once.
        on.onResult(new LocationSettingsResult(Status.RESULT_SUCCESS, null));
        assertEquals("Y", gpsAnswer(on));

        GPSActivity off = Robolectric.buildActivity(GPSActivity.class).setup().get();
        // The custom action lets the test recognise the resolution intent that the activity
        // launches. FLAG_IMMUTABLE is required when creating a PendingIntent on newer API levels.
        PendingIntent dialog = PendingIntent.getActivity(app, 0, new Intent("enable-gps"), PendingIntent.FLAG_IMMUTABLE);
        // A status carrying a resolution PendingIntent makes the activity start that intent for a
        // result instead of finishing.
        off.onResult(new LocationSettingsResult(new Status(6, "off", dialog), null));
        assertEquals("enable-gps", shadowOf(off).getNextStartedActivityForResult().intent.getAction());
        // Cancelling the resolution makes the activity finish with "N".
        off.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("N", gpsAnswer(off));

        GPSActivity unavailable = Robolectric.buildActivity(GPSActivity.class).setup().get();
        unavailable.onResult(new LocationSettingsResult(new Status(8502), null));   // cannot be changed here
        assertEquals("N", gpsAnswer(unavailable));

        GPSActivity accepted = Robolectric.buildActivity(GPSActivity.class).setup().get();
        // RESULT_OK on its own, without any earlier onResult, is enough for a "Y" answer.
        accepted.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Y", gpsAnswer(accepted));
    }

    private static String gpsAnswer(GPSActivity activity) {
        // Every answer must finish the activity with RESULT_OK. Whether GPS is on travels only in
        // the "isGPSOn" extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("isGPSOn");
    }
}
