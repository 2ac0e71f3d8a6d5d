/*
 * Drives GCMPlugin's actions through CordovaHost, which keeps each result so a test can read the
 * latest answer, its status ordinal and how many results were sent. The actions are checked
 * against the state they read and write. Registration ids come from the GCM_REGISTRATION
 * preferences, and the user action fills CommonUtilities and DownloadService only while a network
 * is active. AppUpdate flags live in the APP_DETAILS preferences, and client file configurations
 * come from AppConfig's clientConfigs. The AppConfig object is read again by later tests, so the
 * client added by one test is removed after each test.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GCMPlugin's registration, user and app actions, run through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class GcmPluginAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        AppConfig.getConfig().getJSONObject("clientConfigs").remove("acme");
    }

    @Test
    public void pushIdIsTheStoredTokenElseEmpty() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("getRegisterationId");          // no Firebase app in this process: no token
        assertEquals("", host.answer());
        host.execute("getdeviceID");
        // getdeviceID wraps the same value as JSON under regId, so an empty token still gives a
        // well-formed object.
        assertEquals("{\"regId\":\"\"}", host.answer());

        // commit writes synchronously, so both actions see the token on their next call.
        app.getSharedPreferences("GCM_REGISTRATION", 0).edit().putString("regId", "token-1").commit();
        host.execute("getRegisterationId");
        assertEquals("token-1", host.answer());
        host.execute("getdeviceID");
        assertEquals("{\"regId\":\"token-1\"}", host.answer());
    }

    @Test
    public void userIsKeptAndAnsweredWhenOnlineElseRefused() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        // The answer arrives from another thread, hence the wait before reading it.
        assertTrue(host.execute("user", "u1", "p w&", "tok", "org1", "Ravi 42"));
        Jobs.await("the answer", () -> host.answer() != null);
        assertEquals("User Location Updated!!", host.answer());
        // The password comes back form-URL-encoded, with the space turned to a plus and the
        // ampersand to %26. u1 is also left as DownloadService's pending user id for its timer. Of
        // the last argument only 42, the part after the space, becomes userName.
        assertEquals("u1 p+w%26 tok org1 u1 42", CommonUtilities.USER_ID + " " + CommonUtilities.PASS_ID + " "
                + CommonUtilities.loginToken + " " + CommonUtilities.orgz + " " + DownloadService.pendingUserId
                + " " + DownloadService.userName);

        // With no active network the plugin refuses the user: execute returns false, and an ERROR
        // result carries the reason.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.execute("user", "u2", "p", "tok", "org1", "Ravi"));
        assertEquals("ERROR Registration Failed due to Network Connection Unavailability",
                PluginResult.Status.values()[host.status()] + " " + host.answer());
    }

    @Test
    public void appUpdateKeepsTheSkippedVersionAndTheDropTablesFlag() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        // NoUpdate stores 2.2 as the skipped version, which NoUpdateVersion then returns.
        host.execute("AppUpdate", "NoUpdate", "2.2");
        assertEquals("SUCCESS", host.answer());
        host.execute("AppUpdate", "NoUpdateVersion");
        assertEquals("2.2", host.answer());
        host.execute("AppUpdate", "DropTables");
        // With no stored DropTables flag the answer is false, and ResetDropTables brings it back
        // to that default after it has been set to true.
        assertEquals("false", host.answer());

        app.getSharedPreferences("APP_DETAILS", 0).edit().putString("DropTables", "true").commit();
        host.execute("AppUpdate", "DropTables");
        assertEquals("true", host.answer());
        host.execute("AppUpdate", "ResetDropTables");
        assertEquals("SUCCESS", host.answer());
        host.execute("AppUpdate", "DropTables");
        assertEquals("false", host.answer());
    }

    @Test
    public void clientFilesConfigurationIsTheClientsElseTheDefaultWithThePackage() throws Exception {
        AppConfig.getConfig().getJSONObject("clientConfigs").put("acme", new JSONObject().put("APP_FOLDER", "acme"));
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("clientFilesConfiguration", "acme");
        JSONObject config = new JSONObject(host.answer());
        // The client's own entry comes back with PACKAGE_NAME added from the running application.
        assertEquals("acme " + app.getPackageName(), config.getString("APP_FOLDER") + " " + config.getString("PACKAGE_NAME"));

        // A JSON null in place of a client name falls back to the default configuration, whose
        // APP_FOLDER is files.
        host.execute("clientFilesConfiguration", JSONObject.NULL);
        config = new JSONObject(host.answer());
        assertEquals("files " + app.getPackageName(), config.getString("APP_FOLDER") + " " + config.getString("PACKAGE_NAME"));
    }

    @Test
    public void packageNameAndEncryptedDataThatDecryptsBack() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("getAppPackageName");
        assertEquals(AppConstants.packageName, host.answer());
        host.execute("getEncryptedData", "card 4111");
        assertNotEquals("card 4111", host.answer());
        // A separately created Encryptor turns the answer back into the original text.
        assertEquals("card 4111", new Encryptor().decrypt(host.answer()));
        assertTrue(host.execute("messages"));         // answers nothing
        // Only the two answers above were sent: messages returned true but produced no result.
        assertEquals(2, host.results.size());
    }
}
