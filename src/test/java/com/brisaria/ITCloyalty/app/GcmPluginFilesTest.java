/*
 * Runs GCMPlugin's download, image and file actions against temporary folders, a loopback socket
 * answered by hand and a LocalServer, and checks the outcome through CordovaHost answers, Database
 * queries and files on disk. Downloads and image scans finish on other threads, so Jobs.await
 * polls until the queue, a table or a file reaches the expected state. The stalling socket lets a
 * test hold one request open, write part of the body and confirm that repeated requests for one
 * address lead to one fetch. Image actions read tables whose fileName, blobKey and filePath
 * columns end in a suffix listed per table in downloadImgConfig.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import com.brisaria.ITCloyalty.db.Database;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GCMPlugin's download and file actions, run through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class GcmPluginFilesTest {

    /**
     * Creates missing parent folders first, so a file can be written into a nested path.
     */
    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void downloadIsQueuedOnceAndReportedWhileUnderWay() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        File dir = Files.createTempDirectory("downloads").toFile();
        File target = new File(dir, "report.pdf");
        try (ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + stalling.getLocalPort() + "/report.pdf";
            host.execute("queuesize");
            // Queue sizes are compared with this starting value, since the queue is shared with
            // other tests.
            int before = Integer.parseInt(host.answer());

            host.execute("download", url, "report.pdf", dir.getPath());
            // The download answer is the directory followed directly by the address.
            assertEquals(dir.getPath() + url, host.answer());
            try (Socket request = stalling.accept()) {
                // A second request for the same address while the first is under way is not queued
                // again. The size grows by one only, and check stays false until the file is
                // complete.
                host.execute("download", url, "report.pdf", dir.getPath());
                host.execute("check", url);
                assertEquals("false", host.answer());
                host.execute("queuesize");
                assertEquals("" + (before + 1), host.answer());
                host.execute("checkongoingdownload", new JSONObject().put("path", "file://" + target).toString());
                assertEquals(target.getPath(), new JSONObject(host.answer()).getString("path"));
                assertEquals(0, new JSONObject(host.answer()).getLong("currSize"));
                // The header announces 6 bytes but only 3 follow, which keeps the download open
                // until the rest is written.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 6\r\n\r\npdf".getBytes());
                request.getOutputStream().flush();
                // the page sees the size grow while the file downloads
                Jobs.await("the first bytes", () -> {
                    host.execute("checkongoingdownload", new JSONObject().put("path", "file://" + target).toString());
                    return new JSONObject(host.answer()).getLong("currSize") == 3;
                });
                request.getOutputStream().write("pdf".getBytes());
            }
            Jobs.await("the file", target::exists);
            // A one-second accept timeout shows that no second connection was made for the
            // repeated download.
            stalling.setSoTimeout(1000);
            try {
                stalling.accept().close();
                throw new AssertionError("the same download was fetched twice");
            } catch (SocketTimeoutException expected) {
                // one request only
            }
            host.execute("check", url);
            assertEquals("true", host.answer());
        }
        // Input that is not JSON is answered with the string null.
        host.execute("checkongoingdownload", "not json");
        assertEquals("null", host.answer());
    }

    @Test
    public void queuedDownloadsCountBeforeAWorkerTakesThem() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        File dir = Files.createTempDirectory("queued").toFile();
        // This socket is never accepted, so none of the five distinct downloads can finish. All
        // five are counted while they wait.
        ServerSocket stalling = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + stalling.getLocalPort() + "/report";
        host.execute("queuesize");
        int before = Integer.parseInt(host.answer());
        for (int i = 0; i < 5; i++) {
            host.execute("download", url + i, "report" + i, dir.getPath());
        }
        host.execute("queuesize");
        assertEquals("" + (before + 5), host.answer());
        host.execute("check", url + 4);
        assertEquals("false", host.answer());
        // Closing the socket refuses the connections, so every job fails and the queue returns to
        // its starting size.
        stalling.close();
        Jobs.await("the refused downloads", () -> {
            host.execute("queuesize");
            return host.answer().equals("" + before);
        });
    }

    @Test
    public void corruptedAndMissingImagesAreFetchedAgain() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        LocalServer server = LocalServer.start(0);
        server.putFile("/files/shelf.png", "png bytes".getBytes());
        File dir = Files.createTempDirectory("images").toFile();
        // old.png holds text rather than an image. removeCorruptedImage is given the server
        // address and this path so the file can be fetched again in place.
        File corrupted = write(new File(dir, "old.png"), "broken");
        write(new File(dir, "kept.png"), "kept");
        Database.execSQL("CREATE TABLE products (id TEXT, fileNameImg TEXT, blobKeyImg TEXT, filePathImg TEXT)");
        // p1 has no local path and its blobKeyImg is the server address, so its image is
        // downloaded. p2's kept.png already exists, so only its path is filled in.
        Database.execSQL("INSERT INTO products VALUES ('p1', 'shelf.png', '" + server.url("/files/shelf.png") + "', '')");
        Database.execSQL("INSERT INTO products VALUES ('p2', 'kept.png', 'k', '')");

        host.execute("removeCorruptedImage", "old.png", server.url("/files/shelf.png"), corrupted.getPath(), "false");
        assertEquals("SUCCESS", host.answer());
        host.execute("DOWNLOAD_IMAGE_IN_BACKGROUND", new JSONObject().put("dirName", "file://" + dir + "/")
                .put("downloadImgConfig", new JSONObject().put("products", new JSONArray().put("Img"))));
        assertEquals("SUCCESS", host.answer());

        String query = "SELECT filePathImg FROM products WHERE filePathImg = ''";
        // Both rows end with a path: p1 after its download, p2 from the existing file.
        Jobs.await("the rows", () -> ((JSONArray) Database.executeRawQuery(query)).length() == 0);
        Jobs.await("the image", () -> new File(dir, "shelf.png").exists());
        // The corrupted file is overwritten in place with the server's bytes.
        Jobs.await("the fixed image", () -> "png bytes".equals(new String(Files.readAllBytes(corrupted.toPath()))));
        assertEquals(dir + "/kept.png", Database.readRecords("products", "where id = 'p2'").getJSONObject(0)
                .getString("filePathImg"));
        assertArrayEquals("png bytes".getBytes(), Files.readAllBytes(new File(dir, "shelf.png").toPath()));
        server.stop();
    }

    @Test
    public void fileActionsWorkInTheAppFolder() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("getFilePath");
        String base = host.answer();
        // getFilePath answers the app's external files folder, ending in a slash.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/" + AppConstants.packageName + "/files/", base);
        File a = write(new File(base, "a.txt"), "12345");
        File b = write(new File(base, "b.txt"), "b");

        host.execute("size", "file://" + a);
        assertEquals("5", host.answer());
        host.execute("checkFilePathExistOrNot", "file://" + a);
        assertEquals("true", host.answer());
        int answers = host.results.size();
        // deleteFile takes names relative to that folder and sends no result.
        host.execute("deleteFile", new JSONArray().put("a.txt"));
        assertEquals(answers, host.results.size());
        assertFalse(a.exists());
        host.execute("checkFilePathExistOrNot", a.getPath());
        assertEquals("false", host.answer());
        host.execute("size", a.getPath());
        assertEquals("0", host.answer());

        host.execute("autoDeleteFiles", new JSONArray().put("file://" + b));
        assertEquals("success", host.answer());
        assertFalse(b.exists());
        host.execute("autoDeleteFiles", "not a list");
        assertEquals("failure", host.answer());
    }

    @Test
    public void notificationFilesAndRecord() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        host.execute("getNotfFilePath");
        assertEquals(Environment.getExternalStorageDirectory() + "/", host.answer());
        File notification = write(new File(host.answer() + "offers/u1/n7"), "<n/>");
        // logDirectory is private, so it is read by reflection. Deleting config.xml first means
        // the NotificationConfig entry found afterwards was written by notificationXml.
        Field field = DownloadService.class.getDeclaredField("logDirectory");
        field.setAccessible(true);
        String logDirectory = (String) field.get(null);
        new File(logDirectory, "config.xml").delete();
        int answers = host.results.size();

        // The arguments are user, name and folder, and the file removed is folder/user/name under
        // the notification path.
        host.execute("deleteNotificationFile", "u1", "n7", "offers");
        assertFalse(notification.exists());
        host.execute("notificationXml", "{\"payload\":\"hello\"}");
        // Neither deleteNotificationFile nor notificationXml sends a result.
        assertEquals(answers, host.results.size());
        assertNotNull(new ConfigStore(logDirectory).getEntry("NotificationConfig"));
    }

    @Test
    public void imageScanFilterHoldsForEveryImageColumn() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");
        File dir = Files.createTempDirectory("images").toFile();
        write(new File(dir, "a.png"), "a");
        write(new File(dir, "b.png"), "b");
        Database.execSQL("CREATE TABLE shelves (id TEXT, fileNameImg TEXT, blobKeyImg TEXT, filePathImg TEXT, "
                + "fileNameLogo TEXT, blobKeyLogo TEXT, filePathLogo TEXT)");
        Database.execSQL("INSERT INTO shelves VALUES ('s2', 'b.png', 'k', '', '', '', 'done')");
        Database.execSQL("INSERT INTO shelves VALUES ('s1', 'a.png', 'k', '', '', '', 'done')");

        // filterCond is appended to the row selection, so only s1 is a candidate even though both
        // rows have an empty filePathImg. Both Img and Logo columns are scanned under that
        // condition.
        host.execute("DOWNLOAD_IMAGE_IN_BACKGROUND", new JSONObject().put("dirName", dir + "/")
                .put("filterCond", " AND id = 's1'")
                .put("downloadImgConfig", new JSONObject().put("shelves", new JSONArray().put("Img").put("Logo"))));

        // s2 comes first in the table, so once s1 is filled the scan has passed s2.
        Jobs.await("the row", () -> !Database.readRecords("shelves", "where id = 's1'").getJSONObject(0)
                .getString("filePathImg").isEmpty());
        // s2's path stays empty although b.png exists, because the filter kept its row out of the
        // scan.
        assertEquals("", Database.readRecords("shelves", "where id = 's2'").getJSONObject(0).getString("filePathImg"));
    }
}
