/*
 * Robolectric tests that drive the app's job table through the entry points the shell uses:
 * RequestSender stores or deletes rows, Jobs.send edits single columns, and PostHelper and
 * ServerUtilities post a row after DataInventoryXML.getDIM turns it into a model. Every test talks
 * to a LocalServer started on port 0 for that test, and the asserts read the submissions and
 * stored files it records. setUp must run first because it creates the tables and rewrites the
 * static login, user and upload-URL fields, so one test's expired token or wrong password does not
 * carry into the next. Pictures go to a per-test temp folder unless blobStoreAndSharedFolder moves
 * them to the shared Images folder.
 */
package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.os.Environment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload jobs of the Cordova shell: storing, editing, the immediate post and the background sync. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    private LocalServer server;
    /**
     * The folder that picture() writes into is a new temp directory for each test, and
     * blobStoreAndSharedFolder switches it to the shared Images folder.
     */
    private File pictures;

    @Before
    public void setUp() throws Exception {
        Jobs.createTables(RuntimeEnvironment.getApplication());
        // Port 0 leaves the choice of a free port to the system, so every address in these tests
        // comes from server.url.
        server = LocalServer.start(0);
        server.addUser("u1", "pw 1", "login-1");
        // These statics are shared by the whole app, and tests change loginToken and PASS_ID, so
        // each setUp writes all of them again.
        CommonUtilities.USER_ID = "u1";
        // serverRepliesDecideTheStatus expects this value to be accepted for u1 and the value
        // 'wrong' to be refused.
        CommonUtilities.PASS_ID = "pw+1";
        CommonUtilities.loginToken = "login-1";
        DownloadService.pendingUserId = "u1";
        AppConfig.getConfig().put("IMAGE_UPLOAD_URL", server.url("/v1/uploadMultipleFiles/images"));
        pictures = Files.createTempDirectory("pictures").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the content with the platform charset and returns the file; the asserts compare
     * against the same getBytes(), so the bytes match whatever that charset is.
     */
    private File picture(String name, String content) throws Exception {
        File file = new File(pictures, name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void requestSenderStoresAJob() throws Exception {
        // A new row starts Pending, not engaged, with zero attempts, and its data goes under
        // dataParam formData; every column reads back as a string, attempts included.
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{\"qty\":2}", "N/A", "Send"));

        JSONObject row = Jobs.row("r1");
        assertEquals("{\"qty\":2}", row.getString("data"));
        assertEquals("formData", row.getString("dataParam"));
        assertEquals("Pending", row.getString("status"));
        assertEquals("N", row.getString("isEngaged"));
        assertEquals("0", row.getString("attempts"));
    }

    @Test
    public void statusEditsChangeTheRow() throws Exception {
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        RequestSender.send(Jobs.job("r2", server.url("/jobs/orders"), "{}", "N/A", "Save"));

        // Each Jobs.send names the method and the reqId, then key and value pairs; the six calls
        // below each edit one column of r1.
        Jobs.send("changeAttributeValue", "r1", "attributeName", "uploadChoice", "attributeValue", "Send");
        Jobs.send("updateStatusByID", "r1", "status", "Failed");
        Jobs.send("updateReasonByID", "r1", "reason", "timeout");
        // The data is given as a JSONObject and reads back as its compact string form.
        Jobs.send("updateDataByID", "r1", "data", new JSONObject().put("qty", 3));
        Jobs.send("updateblopUploadByID", "r1", "blopUpload", "true");
        Jobs.send("updateblopUploadUrlsByID", "r1", "blopUploadUrls", "{\"a.png\":\"u\"}");
        JSONObject row = Jobs.row("r1");
        assertEquals("Send", row.getString("uploadChoice"));
        assertEquals("Failed", row.getString("status"));
        // No call passes lastUpdate; the edits set it as two digits, two digits, a four-digit
        // year, then a time.
        assertTrue(row.getString("lastUpdate").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("timeout", row.getString("reason"));
        assertEquals("{\"qty\":3}", row.getString("data"));
        assertEquals("true", row.getString("blopUpload"));
        assertEquals("{\"a.png\":\"u\"}", row.getString("blopUploadUrls"));

        // The id list is a JSON array held inside a string; only the listed r1 is removed.
        RequestSender.send(new JSONObject().put("methodName", "deleteSelectedNodes").put("reqIdList", "[\"r1\"]"));
        assertNull(Jobs.row("r1"));
        assertNotNull(Jobs.row("r2"));
    }

    @Test
    public void immediatePostUploadsImagesPostsDataAndReleasesTheRow() throws Exception {
        File photo = picture("shelf.png", "png bytes");
        JSONObject job = Jobs.job("r1", server.url("/jobs/orders"),
                new JSONObject().put("qty", 2).put("photo", "file://" + photo.getPath()).toString(), "true", "POST")
                .put("engageStatus", "Y").put("engagedAt", "" + System.currentTimeMillis());
        RequestSender.send(job);

        // The asserts come right after this call, so it has finished both the image upload and the
        // post by the time it returns.
        PostHelper.processDataInventoryModel(new DataInventoryXML().getDIM(Jobs.row("r1")));

        JSONObject row = Jobs.row("r1");
        assertEquals("Submitted", row.getString("status"));
        assertEquals("N/A", row.getString("reason"));
        assertEquals("1", row.getString("attempts"));
        assertEquals("N", row.getString("isEngaged"));
        assertEquals("Success", row.getString("blopUpload"));
        // The upload writes the file's URL into the data as blobKey, and that URL's path fetches
        // the stored bytes from the server; the single submission carries the same key, so the
        // upload happened before the post.
        String blobKey = new JSONObject(row.getString("data")).getString("blobKey");
        assertArrayEquals("png bytes".getBytes(), server.file(new URL(blobKey).getPath()));
        assertEquals(1, server.submissions.size());
        assertEquals(blobKey, new JSONObject(server.submissions.get(0).get("body")).getString("blobKey"));
    }

    @Test
    public void immediatePostFailureIsRecordedAndStillReleasesTheRow() throws Exception {
        // An expired token makes the post fail before anything is submitted, yet isEngaged still
        // goes back to N.
        CommonUtilities.loginToken = "expired";
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{}", "N/A", "POST").put("engageStatus", "Y"));

        PostHelper.processDataInventoryModel(new DataInventoryXML().getDIM(Jobs.row("r1")));

        JSONObject row = Jobs.row("r1");
        assertEquals("Failed", row.getString("status"));
        assertEquals("N", row.getString("isEngaged"));
        assertTrue(server.submissions.isEmpty());
    }

    @Test
    public void immediatePostOfDataWithAnEmptyObjectStillPostsIt() throws Exception {
        // Case 0 is an empty object and case 1 holds an empty nested object, and both must post.
        // The body of the second post must equal the stored text exactly, with the empty object
        // kept; it is submission index 1 because r0 posts first.
        String[] data = {"{}", "{\"qty\":2,\"extendedAttributes\":{}}"};
        for (int i = 0; i < data.length; i++) {
            RequestSender.send(Jobs.job("r" + i, server.url("/jobs/orders"), data[i], "true", "POST"));
            PostHelper.processDataInventoryModel(new DataInventoryXML().getDIM(Jobs.row("r" + i)));
            assertEquals("Submitted", Jobs.row("r" + i).getString("status"));
        }
        assertEquals(data[1], server.submissions.get(1).get("body"));
    }

    /** The blob store holds the app's account; images are taken from the app's shared Images folder. */
    private void blobStoreAndSharedFolder() throws Exception {
        Encryptor encryptor = new Encryptor();
        // Registers on the server the account name and key that the app keeps encrypted, and
        // points Blob_Url, also kept encrypted, at the server's /images/ path.
        server.addAccount(encryptor.decrypt(CommonUtilities.Account_Name), encryptor.decrypt(CommonUtilities.Account_Key));
        CommonUtilities.Blob_Url = encryptor.encrypt(server.url("/images/"));
        // From here on, picture() writes into Teem/Images under external storage; mkdirs creates
        // the folders if the emulated storage lacks them.
        pictures = new File(Environment.getExternalStorageDirectory(), "Teem/Images");
        pictures.mkdirs();
    }

    private static String objects(File... photos) throws Exception {
        org.json.JSONArray objects = new org.json.JSONArray();
        for (File photo : photos) {
            objects.put(new JSONObject().put("photo", photo.getPath()));
        }
        return new JSONObject().put("objects", objects).toString();
    }

    @Test
    public void immediateMultiPartPostUploadsTheImageOfEveryObject() throws Exception {
        blobStoreAndSharedFolder();
        String data = objects(picture("a.jpg", "a bytes"), picture("b.jpg", "b bytes"));

        // An uploaded name is the user id, an underscore and the file name, as in u1_a.jpg; the
        // reply status on this path is lower-case submitted.
        JSONObject result = ServerUtilities.immediateMultiPartPost(Jobs.job("r1", server.url("/jobs/orders"), data, "photo", "Send"));
        assertEquals("submitted", result.getString("status"));
        assertArrayEquals("a bytes".getBytes(), server.file("/images/u1_a.jpg"));
        assertArrayEquals("b bytes".getBytes(), server.file("/images/u1_b.jpg"));
    }

    @Test
    public void imageUploadOfOneJobLeavesTheImagesOfOtherJobs() throws Exception {
        blobStoreAndSharedFolder();
        for (String id : new String[]{"a", "b"}) {
            // Two jobs, each with its own picture in the shared folder and an empty
            // postBlobUploadURL map.
            RequestSender.send(Jobs.job(id, server.url("/jobs/orders"), objects(picture(id + ".jpg", id)), "photo", "Send")
                    .put("postBlobUploadURL", "{}"));
        }

        // Only job a is processed; b.jpg must still be on disk afterwards, so a's upload leaves
        // b's picture in place.
        ServerUtilities.processDataInventoryModel(new DataInventoryXML().getDIM(Jobs.row("a")));
        assertEquals("true", Jobs.row("a").getString("blopUpload"));
        assertTrue(new File(pictures, "b.jpg").exists());
    }

    /**
     * Runs under the French locale; the uploaded name and bytes must come out the same as under
     * the default locale.
     */
    @Test
    @Config(qualifiers = "fr")
    public void imageUploadWorksOnADeviceInAnotherLanguage() throws Exception {
        blobStoreAndSharedFolder();
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), objects(picture("shelf.jpg", "jpg bytes")), "photo", "Send")
                .put("postBlobUploadURL", "{}"));

        ServerUtilities.processDataInventoryModel(new DataInventoryXML().getDIM(Jobs.row("r1")));
        assertArrayEquals("jpg bytes".getBytes(), server.file("/images/u1_shelf.jpg"));
    }

    @Test
    public void backgroundSyncPostsTheJobThenUploadsItsImages() throws Exception {
        // The same account setup as blobStoreAndSharedFolder, but the picture stays in the temp
        // folder.
        Encryptor encryptor = new Encryptor();
        server.addAccount(encryptor.decrypt(CommonUtilities.Account_Name), encryptor.decrypt(CommonUtilities.Account_Key));
        CommonUtilities.Blob_Url = encryptor.encrypt(server.url("/images/"));
        File photo = picture("shelf.jpg", "jpg bytes");
        String data = new JSONObject().put("objects", new org.json.JSONArray().put(new JSONObject().put("photo", photo.getPath())))
                .toString();
        // r1 is a Send job with a picture, and draft is a Save job that the sync must leave
        // Pending.
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), data, "photo", "Send"));
        RequestSender.send(Jobs.job("draft", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        // Stores a push registration id and registers with a no-op callback; the post below
        // carries that id as deviceID.
        RuntimeEnvironment.getApplication().getSharedPreferences("GCM_REGISTRATION", 0).edit()
                .putString("regId", "token-1").commit();
        new GcmRegistrar(RuntimeEnvironment.getApplication(), "").register((id, isNew) -> { });

        // Each scheduled run does one phase. The first run posts the data and leaves r1 at
        // Phase-2, with a blob URL recorded for each picture file name; Jobs.await polls until the
        // status shows this.
        AppConfig.scheduleJob("RUN_BACKGROUND_DATA_SYNC_JOB");
        Jobs.await("the data post", () -> "Phase-2".equals(Jobs.row("r1").getString("status")));
        Map<String, String> posted = server.submissions.get(0);
        assertEquals(data, posted.get("formData"));
        assertEquals(ServerUtilities.token, posted.get("token"));   // the token the first reply handed out
        assertEquals("token-1", posted.get("deviceID"));          // the push registration id
        assertEquals(server.url("/images/u1_shelf.jpg"),
                new JSONObject(Jobs.row("r1").getString("blopUploadUrls")).getString("shelf.jpg"));

        // The second run uploads the picture and ends at lower-case submitted without posting the
        // data again, which the single submission shows.
        AppConfig.scheduleJob("RUN_BACKGROUND_DATA_SYNC_JOB");
        Jobs.await("the image upload", () -> "submitted".equals(Jobs.row("r1").getString("status")));
        assertEquals("true", Jobs.row("r1").getString("blopUpload"));
        assertArrayEquals("jpg bytes".getBytes(), server.file("/images/u1_shelf.jpg"));
        assertEquals(1, server.submissions.size());
        assertEquals("Pending", Jobs.row("draft").getString("status"));
    }

    @Test
    public void serverRepliesDecideTheStatus() throws Exception {
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{}", "N/A", "Send"));
        RequestSender.send(Jobs.job("r2", server.url("/jobs/orders"), "{}", "N/A", "Send"));
        // Dates r2 a day ahead: 24 * 3600 * 1000 = 86,400,000 ms past now.
        Jobs.send("changeAttributeValue", "r2", "attributeName", "dateInMilli",
                "attributeValue", "" + (System.currentTimeMillis() + 24 * 3600 * 1000L));
        DataInventoryXML store = new DataInventoryXML();

        // A wrong password fails r1 and leaves its reason at N/A.
        CommonUtilities.PASS_ID = "wrong";
        ServerUtilities.processDataInventoryModel(store.getDIM(Jobs.row("r1")));
        assertEquals("Failed", Jobs.row("r1").getString("status"));
        assertEquals("N/A", Jobs.row("r1").getString("reason"));

        CommonUtilities.PASS_ID = "pw+1";
        // With the right password, r2's date a day ahead still fails it with the date-mismatch
        // reason, and neither job reaches the submissions.
        ServerUtilities.processDataInventoryModel(store.getDIM(Jobs.row("r2")));
        assertEquals("Failed", Jobs.row("r2").getString("status"));
        assertEquals("Server-Client Date Mismatch", Jobs.row("r2").getString("reason"));
        assertTrue(server.submissions.isEmpty());
    }

    @Test
    public void logCleanerDeletesOnlyJobsOlderThanTheCutOff() throws Exception {
        long now = System.currentTimeMillis();
        RequestSender.send(Jobs.job("old", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        RequestSender.send(Jobs.job("recent", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        // Places the rows on each side of the cut-off at now minus LOG_RETENTION_MILLIS: old is
        // dated now - R - 60000, one minute before it, and recent now - R + 60000, one minute
        // after, where R is the retention.
        Jobs.send("changeAttributeValue", "old", "attributeName", "dateInMilli",
                "attributeValue", "" + (now - DateUtils.LOG_RETENTION_MILLIS - 60000));
        Jobs.send("changeAttributeValue", "recent", "attributeName", "dateInMilli",
                "attributeValue", "" + (now - DateUtils.LOG_RETENTION_MILLIS + 60000));

        // Passing now as CurrentTimeInMilli makes the cleaner measure against the same instant the
        // rows were dated from.
        RequestSender.send(new JSONObject().put("methodName", "periodicLogsCleaner").put("CurrentTimeInMilli", "" + now));

        assertNull(Jobs.row("old"));
        assertNotNull(Jobs.row("recent"));
    }

    @Test
    public void storeQueriesReleaseTheirCursors() throws Exception {
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{}", "N/A", "Save"));
        // Resetting after the setup insert means only the two queries below are counted; a cursor
        // left unclosed and caught by CloseGuard would appear in getErrors.
        org.robolectric.shadows.ShadowCloseGuard.reset();

        assertNotNull(Jobs.row("r1"));
        assertTrue(com.brisaria.ITCloyalty.db.Database.isFieldExist("AppsJobs", "reqId"));
        assertEquals(0, org.robolectric.shadows.ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void deletingAnEmptyIdListDeletesNothing() throws Exception {
        RequestSender.send(Jobs.job("r1", server.url("/jobs/orders"), "{}", "N/A", "Save"));

        // An empty list still reports true and leaves r1 in place.
        assertTrue(new DataInventoryXML().deleteSelectedNodes(new JSONObject().put("reqIdList", "[]")));
        assertNotNull(Jobs.row("r1"));
    }
}
