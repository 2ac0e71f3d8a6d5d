package com.brisaria.ITCloyalty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GCMPlugin's upload-job actions, run through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicateApp.class)
public class GcmPluginUploadTest {

    @Test
    public void saveInventoryXmlStoresTheJobUnderItsPostParameter() throws Exception {
        CordovaHost host = new CordovaHost("GCMPlugin");

        assertTrue(host.execute("saveInventoryXML", "{\"qty\":1}", "http://127.0.0.1:9/jobs", "N/A", "u1", "15-12-2026",
                "Order", "formData", "true", "15-12-2026", "Save", "n1", "orders", "N/A", "N/A"));

        assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(), host.status());
        JSONObject row = Jobs.row("n1");
        assertEquals("formData", row.getString("dataParam"));
        assertEquals("{\"qty\":1}", row.getString("data"));
        assertEquals("Pending", row.getString("status"));
    }
}
