/*
 * Runs Cordova plugins and the location services inside Robolectric, feeding them fixes through
 * the shadow LocationManager. Every callback answer is captured in the answers list. run
 * initializes a plugin against a plain activity and executes one action with no arguments. fix
 * advances the clock and delivers a GPS fix, idling the main looper so listeners see it at once.
 * The push test goes through GcmRegistrar with and without a Firebase app, and clear removes any
 * Firebase app so none carries into the next test.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.elnotix.MockLocationChecker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The plugins Settings and MockLocationChecker, the location services and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class PluginsAndLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and its own
     * answers.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Copy-on-write because answers can be added from a background thread while the test thread
     * reads them, as in the push test's await.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final CallbackContext callback = new CallbackContext("cb", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            // Results carrying a string give that string; others fall back to getMessage, so every
            // answer reads as one string.
            answers.add(result.getStrMessage() == null ? result.getMessage() : result.getStrMessage());
        }
    };

    @After
    public void clear() {
        FirebaseApp.clearInstancesForTest();
    }

    private boolean run(CordovaPlugin plugin, String service, String action) throws Exception {
        // The plugin gets the service name, a Cordova interface on the test activity, no web view
        // and default preferences.
        plugin.privateInitialize(service, new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin.execute(action, new JSONArray(), callback);
    }

    private void fix(double lat, double accuracy, boolean mock) {
        // Each fix lands 20 seconds of clock time after whatever came before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        // Longitude is always latitude plus one, so 12.5 gives 13.5, as the answer strings below
        // show.
        location.setLongitude(lat + 1);
        location.setAccuracy((float) accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as current.
        location.setTime(SystemClock.currentGnssTimeClock().millis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the listener callbacks for the fix before the caller checks answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpensThisAppsDetailsElseTheAppList() throws Exception {
        // openCache starts the system screen for this app's details, addressed by a package: URI.
        assertTrue(run(new Settings(), "Settings", "openCache"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // a device without the details screen: only the application list resolves
        shadowOf(app).checkActivities(true);
        Intent list = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "ManageApplications";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(list, screen);
        // With checkActivities on, starting an intent that does not resolve fails, so Settings
        // falls back to the application list.
        run(new Settings(), "Settings", "openCache");
        assertEquals(list.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void mockLocationCheckerReportsTheLatestFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MockLocationChecker checker = new MockLocationChecker();
        assertTrue(run(checker, "MockLocationChecker", "check"));
        // check answers nothing until a fix arrives; the callback stays pending.
        assertTrue(answers.isEmpty());
        fix(12.5, 10, true);
        // The answer is a JSON array whose first object carries the position and, in info, "mock-"
        // followed by the fix's mock flag.
        assertEquals("mock-true", new JSONArray(answers.get(0)).getJSONObject(0).getString("info"));

        fix(13.5, 10, false);
        answers.clear();
        // A later check answers at once from the most recent fix, here the non-mock one at 13.5.
        checker.execute("check", new JSONArray(), callback);
        JSONObject latest = new JSONArray(answers.get(0)).getJSONObject(0);
        assertEquals(13.5, latest.getDouble("lat"), 0);
        assertEquals("mock-false", latest.getString("info"));
    }

    @Test
    public void mockLocationCheckerGoesOnOnceThePermissionIsGrantedAndAProviderIsOn() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        MockLocationChecker checker = new MockLocationChecker();
        checker.privateInitialize("MockLocationChecker", cordova, null, new CordovaPreferences());
        checker.execute("check", new JSONArray(), callback);      // asks for the permission first
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(fine);
        // Replies with the request code the plugin asked with, as the system would.
        cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode, fine, new int[]{0});
        assertEquals(1, answers.size());                          // no provider on: the call fails

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on, a new check waits for the next fix and answers it.
        checker.execute("check", new JSONArray(), callback);
        fix(12.5, 10, false);
        assertEquals(12.5, new JSONArray(answers.get(1)).getJSONObject(0).getDouble("lat"), 0);
    }

    @Test
    public void newLocationServiceListensOnceStartedWithAProviderOnAndStops() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // startCommand(0, 1) passes no flags and start id 1; the second start below uses id 2.
        ServiceController<NewLocationService> service = Robolectric.buildService(NewLocationService.class)
                .create().startCommand(0, 1);
        // A request with 0 is answered by the next fix delivered while the service listens.
        NewLocationService.requestLocation(0, callback);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(11.5, 30, false);
        assertTrue(answers.isEmpty());      // created and started with the providers off: not listening
        service.startCommand(0, 2);
        fix(12.5, 30, false);
        // The answer is "lat~lng~accuracy~time", here 12.5, 13.5 and 30.0, with the time read from
        // the LocationFix singleton.
        assertEquals("12.5~13.5~30.0~" + LocationFix.getInstance().getTime(), answers.get(0));

        NewLocationService.requestLocation(30, callback);   // waits for a fix as good as the one held
        // Accuracy 50 is worse than the 30 already held, so no answer follows; the fix with 20
        // answers the request.
        fix(14.5, 50, false);
        assertEquals(1, answers.size());
        fix(15.5, 20, false);
        assertTrue(answers.get(1).startsWith("15.5~16.5~20.0~"));

        // A start with the action STOP makes the service stop itself.
        service.withIntent(new Intent("STOP")).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        Robolectric.buildService(LocationService.class).create();
        // Creating LocationService fills its static locationManager with the system service, the
        // same instance the test shadows.
        assertSame(locationManager, LocationService.locationManager);
    }

    @Test
    public void pushTokenStoredIsAnsweredAtOnceElseEmptyOnFailure() throws Exception {
        new GcmRegistrar(app, "").register((id, isNew) -> answers.add(id + " " + isNew));
        // With no Firebase app initialized, the callback gets an empty id and false synchronously.
        assertEquals(" false", answers.get(0));     // no Firebase app in this process

        // With a Firebase app present, the token is requested asynchronously; it fails here, and
        // the callback again gets an empty id and false.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("x").setProjectId("p").build());
        new GcmRegistrar(app, "").register((id, isNew) -> answers.add(id + " " + isNew));
        // The main looper is idled inside the poll so work posted to it can run and answer.
        Jobs.await("the token's failure", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return answers.size() == 2;
        });
        assertEquals(" false", answers.get(1));

        // A regId already stored under GCM_REGISTRATION is answered at once, with false for new.
        app.getSharedPreferences("GCM_REGISTRATION", 0).edit().putString("regId", "token-1").commit();
        new GcmRegistrar(app, "").register((id, isNew) -> answers.add(id + " " + isNew));
        assertEquals("token-1 false", answers.get(2));
    }
}
