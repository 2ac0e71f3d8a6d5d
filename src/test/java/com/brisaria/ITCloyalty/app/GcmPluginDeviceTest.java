/*
 * Runs GCMPlugin's location, permission, settings and device actions through CordovaHost, with
 * Robolectric shadows setting what the location manager, telephony, connectivity, package manager
 * and settings report. Each test first sets that state. It then reads the answer or status ordinal
 * the plugin sends back, or the intent or service start it asked for. Location answers are
 * tilde-joined strings. Geofence and permission actions are also checked through stored
 * preferences, a database table, and the request code and permissions handed to the host's
 * activity. Some actions answer later than execute returns, so result counts show whether an
 * answer has been sent yet.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brisaria.ITCloyalty.db.Database;

import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

/** GCMPlugin's location and device actions, run through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class GcmPluginDeviceTest {

    /**
     * CordovaHost reports status as an ordinal, so the expected statuses are compared the same
     * way.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private static Location location(String provider, double lat, double accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        // Longitude is always latitude plus one, so an answer such as 14.5~15.5 shows at a glance
        // that both values came from the same fix.
        location.setLongitude(lat + 1);
        location.setAccuracy((float) accuracy);
        location.setTime(time);
        return location;
    }

    private String started() {
        // Takes the next recorded activity start off Robolectric's list, so consecutive calls see
        // consecutive starts.
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    @Test
    public void gpsStateIsAnsweredOkOrErrorAndAsGpsOrNetwork() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("isGPSEnabled");
        // With no setup GPS counts as enabled, giving an OK status and the name GPS. Disabling it
        // gives an ERROR status and NETWORK.
        assertEquals(OK, host.status());
        host.execute("Status");
        assertEquals("GPS", host.answer());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.execute("isGPSEnabled");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.status());
        host.execute("Status");
        assertEquals("NETWORK", host.answer());
    }

    @Test
    public void lastFixIsAnsweredMostAccurateFirstAndItsTimeGpsFirst() throws Exception {
        // Fine location permission lets the plugin read the last known fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("getGPS");
        // With no fix at all, latitude, longitude, accuracy and altitude all answer zero.
        assertEquals("0.0~0.0~0.0~0.0", host.answer());
        host.execute("netDate");                    // no fix: an error answer
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.status());

        // The network fix claims 5 m accuracy against the GPS fix's 30 m, so getGPS picks it:
        // 14.5~15.5~5.0~7.0. netDate still reports the GPS fix's time, 1000, rather than the
        // network's 2000.
        Location network = location(LocationManager.NETWORK_PROVIDER, 14.5, 5, 2000);
        network.setAltitude(7);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(LocationManager.GPS_PROVIDER, 12.5, 30, 1000));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        host.execute("getGPS");
        assertEquals("14.5~15.5~5.0~7.0", host.answer());
        host.execute("netDate");
        assertEquals("1000", host.answer());
    }

    @Test
    public void serviceFixIsAnsweredAtOnceOnlyWhenHeldAndWithin500() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        // Called once to drain earlier starts, so the next list holds only what this test starts.
        CordovaShellTest.startedServices();
        host.execute("NewLocationService");
        assertEquals("true", host.answer());
        assertEquals(Arrays.asList(".NewLocationService"), CordovaShellTest.startedServices());

        NewLocationService service = Robolectric.buildService(NewLocationService.class).create().get();
        // Puts an all-zero fix into the shared LocationFix, which the next request treats as no
        // fix held.
        LocationFix.getInstance().update(location("gps", 0, 0, 0));
        host.execute("getGPSThroughService");       // no fix held: the service answers the next one
        // No second start of the service and no answer yet: the single result is the earlier true.
        assertEquals(Arrays.asList(".NewLocationService"), CordovaShellTest.startedServices());
        assertEquals(1, host.results.size());
        // The waiting request takes the service's next fix even at 600 m accuracy. The answer is
        // latitude~longitude~accuracy~time.
        service.onLocationChanged(location("gps", 12.5, 600, 1000));
        assertEquals("12.5~13.5~600.0~1000", host.answer());

        host.execute("getGPSThroughService");       // 600 > 500: waits for a fix as accurate
        assertEquals(2, host.results.size());
        service.onLocationChanged(location("gps", 13.5, 40, 2000));
        assertEquals("13.5~14.5~40.0~2000", host.answer());

        // The held fix, at 40 m, is within 500, so this request is answered at once from it,
        // making four results.
        host.execute("getGPSThroughService");
        assertEquals("13.5~14.5~40.0~2000", host.answer());
        assertEquals(4, host.results.size());
    }

    @Test
    public void geofenceIsInitializedOnceAndResetStopsTheService() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("InitalizeOrResetGeofence", "Initialize", "u1", "null");
        // The first Initialize stores defaults for u1: a radius of 500 when the radius argument is
        // null, AUTO mode, DEFAULT distance and T2S on. It also asks the page to show
        // instructions.
        assertEquals("true~SHOWINSTRUCTIONS", host.answer());
        android.content.SharedPreferences prefs = app.getSharedPreferences("ApplicateGeofence", 0);
        assertEquals("u1 500.0 AUTO DEFAULT true", prefs.getString("USERNAME", null) + " " + prefs.getString("RADIUS", null)
                + " " + prefs.getString("MODE", null) + " " + prefs.getString("GEODISTANCE", null) + " " + prefs.getBoolean("T2S", false));
        // A second Initialize answers plain true and keeps the stored USERNAME u1 rather than u2.
        host.execute("InitalizeOrResetGeofence", "Initialize", "u2", "100");
        assertEquals("true", host.answer());
        assertEquals("u1", prefs.getString("USERNAME", null));

        CordovaShellTest.startedServices();
        // Reset empties NewGeofence, so the table is created with one row to show the delete.
        Database.executeRawQuery("CREATE TABLE NewGeofence(id)");
        Database.executeRawQuery("INSERT INTO NewGeofence VALUES(1)");
        host.execute("InitalizeOrResetGeofence", "Reset");
        assertEquals("true", host.answer());
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, Database.getCount("NewGeofence", ""));
        // Besides clearing the preferences and the table, Reset sends the service a STOP action.
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());

        host.execute("InitalizeOrResetGeofence", "other");
        // Any mode other than Initialize or Reset is answered with ERROR and false.
        assertEquals("ERROR false", PluginResult.Status.values()[host.status()] + " " + host.answer());
    }

    @Test
    public void deviceFactsPermissionsAndNetwork() throws Exception {
        // CAMERA is registered as a dangerous permission and granted, while fine location is not
        // granted. The permissions report therefore reads GRANTED and DENIED, and
        // getPermissionsToAsk lists CAMERA under its short name.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no cell information, networkStrength has nothing to read on mobile data and answers
        // 0.
        shadowOf(phone).setAllCellInfo(null);
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("getdeviceDetails");
        assertEquals(app.getPackageName(), new JSONObject(host.answer()).getString("packageName"));
        host.execute("getdevicePermissionsInfo");
        JSONObject permissions = new JSONObject(host.answer());
        assertEquals("GRANTED DENIED", permissions.getString(Manifest.permission.CAMERA) + " "
                + permissions.getString(Manifest.permission.ACCESS_FINE_LOCATION));
        host.execute("getPermissionsToAsk");
        assertEquals("[{\"type\":\"permission\",\"value\":\"android.permission.CAMERA\",\"name\":\"CAMERA\"}]",
                host.answer());
        host.execute("checkNetworkStatus");
        assertEquals("true", host.answer());
        host.execute("getRamDetails");                    // this host gives no memory figures
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.status());
        host.execute("networkStrength");                  // mobile data without cell info
        assertEquals("0", host.answer());
        assertNotNull(shadowOf(phone).getListener());     // networkStrength listens for the signal
        // An LTE cell with an RSRP of -95 makes networkStrength answer that value.
        shadowOf(phone).setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));
        host.execute("networkStrength");
        assertEquals("-95", host.answer());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, checkNetworkStatus turns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.execute("checkNetworkStatus");
        assertEquals("false", host.answer());
    }

    @Test
    public void featurePermissionsAreGrantedOrAskedAndAnsweredAfterTheChoice() throws Exception {
        // Both names are already granted, so the list answers GRANTED at once without asking.
        // Names may be separated by spaces, as here, or by commas, as below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("featureBasedPermissions", "android.permission.CAMERA android.permission.INTERNET");
        assertEquals("GRANTED", host.answer());

        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        // Fine location is not granted, so the plugin asks for both permissions under request code
        // 121 and holds back its answer, leaving one result.
        host.execute("featureBasedPermissions", String.join(",", asked));
        assertEquals(1, host.results.size());
        assertEquals(Arrays.asList(asked),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(121, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(asked);
        // Delivering the outcome for 121 once the permissions are granted releases the held
        // GRANTED answer.
        host.activity.onRequestPermissionsResult(121, asked, new int[]{0, 0});
        assertEquals("GRANTED", host.answer());

        // OpenPermissionsDialog requests nothing and opens the app's details settings screen
        // instead.
        host.execute("featureBasedPermissions", "OpenPermissionsDialog");
        Intent details = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    }

    @Test
    public void automaticDateTimeOpensTheSettingsOrAnswersWhetherItIsOn() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        // true opens the date settings and answers true.
        host.execute("automaticDateTime", "true");
        assertEquals("true", host.answer());
        assertEquals(Settings.ACTION_DATE_SETTINGS, started());

        // With false, or with no argument, the answer follows Settings.Global.AUTO_TIME: 0 gives
        // false and 1 gives true, and no screen is opened.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        host.execute("automaticDateTime", "false");
        assertEquals("false", host.answer());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        host.execute("automaticDateTime", "false");
        assertEquals("true", host.answer());
        host.execute("automaticDateTime");
        assertEquals("true", host.answer());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void redirectsOpenTheirScreenAndTheStatusBarTakesTheColour() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("redirectToSettings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started());
        host.execute("dateSettingRedirect");
        assertEquals(Settings.ACTION_DATE_SETTINGS, started());
        host.execute("redirectToAppStore");
        assertEquals("market://details?id=" + AppConstants.packageName, shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true);         // no store app: the store's web page
        // Registering a browser for the web link lets that intent resolve while the market link
        // still resolves to nothing.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppConstants.packageName));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        host.execute("redirectToAppStore");
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        // #FF0000 parses to Color.RED. With no argument the bar turns black, and neither call
        // sends a result.
        host.execute("SetStatusBarColor", "#FF0000");
        assertEquals(Color.RED, host.activity.getWindow().getStatusBarColor());
        host.execute("SetStatusBarColor");
        assertEquals(Color.BLACK, host.activity.getWindow().getStatusBarColor());
        assertTrue(host.results.isEmpty());
    }
}
