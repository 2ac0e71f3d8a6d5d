/*
 * Boots the Cordova start screen under Robolectric from an Intent carrying a notification message,
 * after giving the app's install a signature and a version name. Once the main looper has run its
 * pending work, the test prints the URL the WebView loaded last, each service the screen started,
 * and whether the AppsJobs and latestUpdate tables exist.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.brisaria.ITCloyalty.app.ApplicateProject;
import com.brisaria.ITCloyalty.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the Cordova shell as a device would: Robolectric creates the Application and gives the app a
 * signed install, then the start screen is opened from a notification tap. Prints what the screen did.
 * Run: mvn -B -q test -Dtest=CordovaShellExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaShellExample {

    @Test
    public void startTheCordovaShell() {
        Application app = RuntimeEnvironment.getApplication();
        // This mutable PackageInfo is the one the package manager hands back, so the screen sees
        // this signature and versionName; Signature(String) reads its text as hex.
        PackageInfo install = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        install.signatures = new Signature[]{new Signature("cafe")};
        install.versionName = "1.0";

        Intent tap = new Intent().putExtra("message", "{\"category\":\"offer\",\"url\":\"https://localhost/index.html#offers\"}");
        // setup() runs create, start and resume, and idling the main looper then runs the work
        // those posted before anything is printed.
        ApplicateProject screen = Robolectric.buildActivity(ApplicateProject.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = screen.findViewById(100);
        System.out.println("page loaded:      " + shadowOf(webView).getLastLoadedUrl());
        // getNextStartedService hands out each started service once, in order, and returns null
        // when none is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started:  " + i.getComponent().getShortClassName());
        }
        for (String table : new String[]{"AppsJobs", "latestUpdate"}) {
            System.out.println("table created:    " + table + " " + Database.checkExistingTables(table));
        }
    }
}
