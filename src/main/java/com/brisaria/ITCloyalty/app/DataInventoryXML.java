/*
 * Keeps a queue of upload jobs. Each job is a row of the AppsJobs table or, when
 * AppConstants.xmlStorageEnabled is set, a MultiUpload element under a CloudComplaintsData root in
 * an XML file. serializeData turns a request JSON into a full row and inserts it. The update
 * methods change one value of the job with a given id: either they load the file with
 * initDocument, find the element by XPath and write the whole document back with close, or they
 * call Database.update. getInventoryModels and getTimeLimitModels read rows back as
 * DataInventoryModel objects through getDIM, while deleteSelectedNodes and periodicLogsCleaner
 * remove rows. The storage methods other than checkPkeystatus and makeOldNodesUploadReady lock on
 * the class object, so instances with different file names still run them one at a time; doc,
 * root, name and copyFileName belong to each instance.
 */
package com.brisaria.ITCloyalty.app;

import android.os.Environment;

import com.brisaria.ITCloyalty.db.Database;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataInventoryXML {
    /**
     * Pattern for the lastUpdate stamps: two-digit day, month, four-digit year, then 24-hour time
     * with seconds. The instance is static, so all objects share it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * The DOM of the XML file. initDocument replaces it on every call, close writes it out, and
     * makeOldNodesUploadReady edits it in place.
     */
    private Document doc;
    /**
     * Set by initDocument to the CloudComplaintsData document element when a file is created or
     * parsed.
     */
    Element root;
    Logger log = LoggerFactory.getLogger(DataInventoryXML.class);
    /**
     * Path of the main XML file. initDocument reads it and close overwrites it; it is set only by
     * the constructors.
     */
    String name = null;
    /**
     * Backup path, first the external storage root plus AppConstants.FileName. initDocument(true)
     * moves it into the per-user directory once AppConstants.userDirectory is non-null, and the
     * value then stays for later calls on this instance.
     */
    String copyFileName = Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.FileName;
    /**
     * Moment of the latest lastUpdate stamp written by updateDataByID or updateStatusByID in
     * database mode.
     */
    private Date statusUpdaterDate;

    /**
     * True when at least one AppsJobs row has status submitted for this pKey; two or more matching
     * rows also give true. A null key is concatenated as the text null, so it matches only a row
     * whose pKey is that text.
     */
    public static boolean checkPkeystatus(String pKey) {
        // escape single quotes so the key cannot break out of the SQL literal
        String safePKey = pKey == null ? null : pKey.replace("'", "''");
        // readRecords takes the table name and the raw where-clause text; the result's length is
        // the count of matching rows.
        JSONArray jsonResponse = Database.readRecords("AppsJobs", "where status = 'submitted' and pKey = '" + safePKey + "' ");
        if (jsonResponse.length() > 0)
            return true;
        return false;
    }

    /**
     * Writes the whole in-memory doc over the file at name, indented. A failed transform is thrown
     * as an IOException, so the calling update does not return true.
     */
    private void close() throws TransformerConfigurationException, IOException {

        // A fresh transformer per call with no stylesheet, so the output is a straight
        // serialization of doc.
        Transformer tr = TransformerFactory.newInstance().newTransformer();

        tr.setOutputProperty(OutputKeys.INDENT, "yes");

        // Opening the result on the path means the whole file is replaced, not appended to.
        StreamResult result = new StreamResult(new File(name));

        DOMSource source = new DOMSource(doc);

        try {
            tr.transform(source, result);
        } catch (TransformerException e) {
            throw new IOException(e);
        }

    }

    /**
     * Appends an element called name, holding one text node with value, under the given parent.
     * Both nodes are created by doc, so the parent must belong to the current doc.
     */
    private void createElement(Element root, String name, String value) {
        Element node = doc.createElement(name);
        root.appendChild(node);
        node.appendChild(doc.createTextNode(value));
    }

    /**
     * Loads the file at name into doc and returns it, or starts an empty CloudComplaintsData
     * document when there is no file. A new document exists only in memory until close writes it.
     * With isNeedToCopy, a file that parses is first copied to copyFileName as a backup. A file
     * that fails to parse is copied to a Dump_ file and then replaced: by the backup when one
     * exists, else by an empty document. A backup that also fails to parse throws SAXException to
     * the caller.
     */
    private Document initDocument(boolean isNeedToCopy) throws IOException, ParserConfigurationException, SAXException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        File file = new File(name);

        // Missing file: a name with no parent directory makes getParentFile null, and that
        // exception is only printed before the empty document is built.
        if (!isFileExists(name)) {
            try {
                file.getParentFile().mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("CloudComplaintsData");
            root = rootElement;
            doc.appendChild(rootElement);
        } else {
            try {
                // Any exception from here to the copy, not only a parse error, sends control to
                // the recovery branch below.
                doc = docBuilder.parse(file);
                if (isNeedToCopy) {
                    // The per-user path is chosen before the copy, so every later backup of this
                    // instance goes to that directory.
                    if (AppConstants.userDirectory != null) {
                        copyFileName = Environment.getExternalStorageDirectory().getPath() + "/" + "Android/data/"
                                + AppConstants.packageName + "/" + AppConstants.userDirectory + "/"
                                + AppConstants.FileName;
                    }
                    File mainFile = new File(name);
                    File backupFile = new File(copyFileName);

                    if (!isFileExists(copyFileName)) {
                        try {
                            backupFile.getParentFile().mkdirs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The backup is taken only after a successful parse, so a damaged main file
                    // never overwrites a good backup.
                    makeFileCopy(mainFile, new File(copyFileName));
                }
                root = doc.getDocumentElement();
            } catch (Exception e) {
                log.error("Main file is currupted!!");
                file = new File(name);
                // The dump name ends in the current epoch milliseconds, so each failure keeps its
                // own copy of the unreadable file instead of overwriting the last one.
                String dump = Environment.getExternalStorageDirectory().getPath() + "/" + "Dump_" + new Date().getTime();
                if (AppConstants.userDirectory != null) {
                    dump = Environment.getExternalStorageDirectory().getPath() + "/" + "Android/data/"
                            + AppConstants.packageName + "/" + AppConstants.userDirectory + "/" + "Dump_"
                            + new Date().getTime();
                }
                File dumpFile = new File(dump);
                if (!isFileExists(dump)) {
                    try {
                        dumpFile.getParentFile().mkdirs();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // makeFileCopy handles its own IOException, so a failed dump copy does not stop
                // the recovery.
                makeFileCopy(file, new File(dump));

                // copyFileName holds the value it has at this moment. A parse failure comes before
                // the per-user reassignment, so the per-user path is used only if an earlier call
                // on this instance already set it.
                File backupFile = new File(copyFileName);
                if (!isFileExists(copyFileName)) {
                    try {
                        backupFile.getParentFile().mkdirs();

                        // With no backup, the main file is deleted and an empty document takes its
                        // place; its jobs survive only in the dump copy.
                        if (file.exists()) {
                            file.delete();
                            file = new File(name);

                            if (!isFileExists(name)) {
                                try {
                                    file.getParentFile().mkdirs();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                            doc = docBuilder.newDocument();
                            Element rootElement = doc.createElement("CloudComplaintsData");
                            root = rootElement;
                            doc.appendChild(rootElement);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else {
                    // A backup exists: it is copied over the main file and that file is parsed
                    // again; this parse is outside any catch.
                    file = makeFileCopy(backupFile, file);
                    doc = docBuilder.parse(file);
                }
            }
        }
        return doc;
    }

    private boolean isFileExists(String name) {
        File file = new File(name);
        return file.exists();
    }

    /**
     * Builds an XPath whose $variables come from name/value pairs, e.g.
     * ("reqID","42","attributeName","status") binds $reqID to 42 and $attributeName to status. A
     * trailing name without a value is dropped by the i + 1 bound. Passing values as variables
     * keeps quotes in them from changing the expression.
     */
    private static XPath newXPath(String... variables) {
        final Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < variables.length; i += 2)
            values.put(variables[i], variables[i + 1]);
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setXPathVariableResolver(new XPathVariableResolver() {
            @Override
            public Object resolveVariable(QName variableName) {
                // An unknown variable name resolves to null. Values are bound as strings, so
                // $reqID is compared with element text as a string.
                return values.get(variableName.getLocalPart());
            }
        });
        return xpath;
    }

    /**
     * Builds an instance on a fixed path and sends the first pending job to ServerUtilities.
     * getInventoryModels reads from the database, not from that file. An empty list makes get(0)
     * throw, and the catch prints it.
     */
    public static void main(String[] args) {
        DataInventoryXML dix = new DataInventoryXML("E:/history1s.xml");

        try {
            ServerUtilities.processDataInventoryModel(dix.getInventoryModels().get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies source to target in 32 KiB chunks and returns target. An IOException is printed and
     * not thrown, so the caller receives target even when the copy stopped part way.
     */
    private File makeFileCopy(File source, File target) {

        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(source));
            // FileOutputStream creates the target or truncates an existing one before writing.
            out = new BufferedOutputStream(new FileOutputStream(target));

            byte[] buffer = new byte[32768];

            while (true) {
                // read returns -1 at end of stream, which ends the loop through the else branch.
                int data = in.read(buffer);

                if (data > 0) {
                    out.write(buffer, 0, data);
                } else
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed in finally, so file handles are released even after a
                // failed copy.
                if (in != null)
                    in.close();
                if (out != null) {
                    out.flush();
                    out.close();
                    System.out.println("File is copied successful!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return target;
    }

    /**
     * Sets one named field of the job reqID. In XML mode the value goes into the child element of
     * that MultiUpload whose tag equals attributeName; otherwise it becomes a one-column update.
     * The three keys are read before the lock, so a missing key throws JSONException before
     * anything changes. It returns true whenever no exception escapes.
     */
    public boolean changeAttributeValue(JSONObject jobj) throws IOException, ParserConfigurationException,
            TransformerConfigurationException, XPathExpressionException, JSONException, SAXException {
        String reqID = jobj.get("reqID").toString();
        String attributeName = jobj.get("attributeName").toString();
        String attributeValue = jobj.get("attributeValue").toString();
        synchronized (DataInventoryXML.class) {
            if (AppConstants.xmlStorageEnabled) {
                // The file is reloaded under the lock so the change applies to its current
                // content, not to a doc left by an earlier call.
                initDocument(true);

                // Selects the MultiUpload whose reqid child equals $reqID, then the child of it
                // whose tag equals $attributeName; NODE yields the first match in document order.
                String expression = "/CloudComplaintsData/" + "MultiUpload" + "[reqid=$reqID]/"
                        + "*[name()=$attributeName]";

                Node node = (Node) newXPath("reqID", reqID, "attributeName", attributeName).compile(expression)
                        .evaluate(doc, XPathConstants.NODE);

                // Prints the old value to standard output before it is replaced.
                System.out.println(node.getChildNodes().item(0).getNodeValue());

                // item(0) is the element's first child, the text node holding the value; replacing
                // its text changes the value and keeps the element.
                node.getChildNodes().item(0).setNodeValue(attributeValue);
                // Without this write the change would stay only in memory and be lost at the next
                // initDocument.
                close();
            } else {
                JSONObject jsonUpdate = new JSONObject();
                jsonUpdate.put(attributeName, attributeValue);
                // Only the attributeName column of the rows whose reqId is reqID changes.
                Database.update("AppsJobs", jsonUpdate, "reqId", reqID);
            }
        }
        return true;
    }

    public synchronized boolean deleteSelectedNodes(JSONObject jobj) throws JSONException {
        // Holds the instance monitor and then the class monitor, so this delete cannot overlap any
        // class-locked method.
        synchronized (getClass()) {
            // toString works whether reqIdList holds a JSONArray or a plain string, since only the
            // quoted substrings are used.
            String jsonArryVal = jobj.get("reqIdList").toString();
            // The ids are every substring between a pair of double quotes in the list's text, e.g.
            // ["a","b"] gives a and b. Ids must be JSON strings; unquoted numbers are not picked
            // up; a list with no quoted id, such as [], deletes nothing.
            String[] reqIdArryVal = org.apache.commons.lang.StringUtils.substringsBetween(jsonArryVal, "\"", "\"");
            JSONArray jsonArr = new JSONArray();
            for (int i = 0; reqIdArryVal != null && i < reqIdArryVal.length; i++)
                jsonArr.put(reqIdArryVal[i]);
            // deleteMultiple takes the key column and the id list.
            Database.deleteMultiple("AppsJobs", "reqId", jsonArr);
        }
        return true;
    }

    /**
     * Copies every recognised key present in a database row into a new model; absent keys leave
     * the field null, except isMultiUpload, which keeps its default. A null row gives an empty
     * model. reason, dateToCheck and logCategory are not read here, so they stay null.
     */
    public DataInventoryModel getDIM(JSONObject jsonObj) {
        DataInventoryModel data = new DataInventoryModel();
        if (jsonObj != null) {
            try {
                if (jsonObj.has("reqId"))
                    data.setReqid(jsonObj.getString("reqId"));
                if (jsonObj.has("status"))
                    data.setStatus(jsonObj.getString("status"));
                if (jsonObj.has("data"))
                    data.setData(jsonObj.getString("data"));
                if (jsonObj.has("targetUrl"))
                    data.setTargetUrl(jsonObj.getString("targetUrl"));
                if (jsonObj.has("date"))
                    data.setDate(jsonObj.getString("date"));
                if (jsonObj.has("dataParam"))
                    data.setDataParam(jsonObj.getString("dataParam"));
                if (jsonObj.has("attempts"))
                    data.setAttempts(jsonObj.getString("attempts"));
                if (jsonObj.has("imageURIAttribute"))
                    data.setImageURIAttribute(jsonObj.getString("imageURIAttribute"));
                if (jsonObj.has("isMultiUpload"))
                    data.setIsMultiUpload(jsonObj.getString("isMultiUpload"));
                if (jsonObj.has("dateInMilli"))
                    data.setDateInMilli(jsonObj.getString("dateInMilli"));
                if (jsonObj.has("blopUpload"))
                    data.setBlopUpload(jsonObj.getString("blopUpload"));
                if (jsonObj.has("blopUploadUrls"))
                    data.setBlopUploadUrls(jsonObj.getString("blopUploadUrls"));
                if (jsonObj.has("isEngaged"))
                    data.setIsEngaged(jsonObj.getString("isEngaged"));
                if (jsonObj.has("engagedAt"))
                    data.setEngagedTime(jsonObj.getString("engagedAt"));
                if (jsonObj.has("categoryName"))
                    data.setCategoryName(jsonObj.getString("categoryName"));
                if (jsonObj.has("uploadChoice"))
                    data.setUploadChoice(jsonObj.getString("uploadChoice"));
                if (jsonObj.has("pKey"))
                    data.setPKey(jsonObj.getString("pKey"));
                if (jsonObj.has("fKey"))
                    data.setFKey(jsonObj.getString("fKey"));
                if (jsonObj.has("interServerEnable"))
                    data.setInterServerEnable(jsonObj.getString("interServerEnable"));
                if (jsonObj.has("interServerURL"))
                    data.setInterServerURL(jsonObj.getString("interServerURL"));
                if (jsonObj.has("clientLob"))
                    data.setClientLob(jsonObj.getString("clientLob"));
                if (jsonObj.has("online"))
                    data.setOnline(jsonObj.getString("online"));
                if (jsonObj.has("referenceId"))
                    data.setReferenceId(jsonObj.getString("referenceId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Adds req to inventory unless it is engaged and its engagement is still recent. Not Y, N/A,
     * an unparsable time or a time in the future all add it. For example, with a limit of 60000, a
     * job engaged 30000 ms ago is skipped and one engaged 90000 ms ago is added. getIsEngaged must
     * be non-null, and getEngagedTime must be non-null for a Y job, because both checks are
     * outside the try.
     */
    public void getInventoryList(List<DataInventoryModel> inventory, DataInventoryModel req) {
        if (req.getIsEngaged().equalsIgnoreCase("Y")) {
            if (!req.getEngagedTime().equalsIgnoreCase("N/A")) {
                try {
                    long engageTime = Long.parseLong(req.getEngagedTime());
                    long currTime = System.currentTimeMillis();
                    // The engagement time is compared in epoch milliseconds, so
                    // AppConstants.engagedTimeLimit is taken in the same unit.
                    long diff = currTime - engageTime;
                    // A negative diff means the engagement time lies ahead of the clock; it is
                    // treated like an expired engagement.
                    if (diff < 0 || diff > AppConstants.engagedTimeLimit)
                        inventory.add(req);
                } catch (Exception e) {
                    inventory.add(req);
                    log.error("Exception while comparing Node Engage Time for node id " + req.getReqid());
                }
            } else
                inventory.add(req);

        } else
            inventory.add(req);
    }

    /**
     * Reads every AppsJobs row whose status is not Submitted, in the order the database returns,
     * converts each with getDIM and keeps those that getInventoryList lets through.
     */
    public List<DataInventoryModel> getInventoryModels() throws JSONException {
        synchronized (DataInventoryXML.class) {
            List<DataInventoryModel> dimList = new ArrayList<>();
            JSONArray jsonResponse = Database.readRecords("AppsJobs", "where status != 'Submitted' ");
            for (int i = 0; i < jsonResponse.length(); i++) {
                DataInventoryModel req = getDIM(jsonResponse.getJSONObject(i));
                getInventoryList(dimList, req);
            }
            return dimList;
        }
    }

    /**
     * Returns today's saved timeSpentInStore jobs, without the engagement filter of
     * getInventoryModels. A row matches only if its dateToCheck, stored from the request's
     * currDate, is written exactly like the text before the first space of
     * DateUtils.getCurrentDateTime.
     */
    public List<DataInventoryModel> getTimeLimitModels() throws JSONException {
        synchronized (DataInventoryXML.class) {
            String currentDateTime = DateUtils.getCurrentDateTime();
            String[] currDate = currentDateTime.split(" ");
            List<DataInventoryModel> dataList = new ArrayList<>();
            JSONArray jsonResponse = Database.readRecords("AppsJobs",
                    "where categoryName ='timeSpentInStore' and uploadChoice = 'Save' and dateToCheck = '" + currDate[0] + "'");
            // readRecords returning null gives an empty list rather than an exception.
            if (jsonResponse != null) {
                for (int i = 0; i < jsonResponse.length(); i++)
                    dataList.add(getDIM(jsonResponse.getJSONObject(i)));
            }
            return dataList;
        }
    }

    /**
     * Switches uploadChoice from Save to Send for every MultiUpload whose dateToCheck differs from
     * currentDate. It works on the doc loaded by an earlier initDocument and neither loads nor
     * writes the file, so close must follow for the change to persist. An entry with no
     * dateToCheck child is not selected, because an XPath comparison with an empty node set is
     * false.
     */
    public void makeOldNodesUploadReady(String currentDate) throws XPathExpressionException {
        String expression = "/CloudComplaintsData/MultiUpload[dateToCheck != $currentDate"
                + " and uploadChoice = 'Save']";
        Node nNode;

        XPath xpath = newXPath("currentDate", currentDate);

        NodeList nodes = (NodeList) xpath.compile(expression).evaluate(doc, XPathConstants.NODESET);

        for (int i = 0; i < nodes.getLength(); i++) {
            nNode = nodes.item(i);
            // Only element nodes have the child elements searched for below.
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                NodeList innerNodes = nNode.getChildNodes();
                for (int j = 0; j < innerNodes.getLength(); j++) {
                    Node node = innerNodes.item(j);
                    if ("uploadChoice".equalsIgnoreCase(node.getNodeName())) {
                        // The element's first child is its text node, as in the update methods.
                        node.getChildNodes().item(0).setNodeValue("Send");
                    }
                }
            }
        }
    }

    /**
     * Deletes every row whose dateInMilli is below the cut-off from CurrentTimeInMilli; for
     * example, with a cut-off of 1000 a row at 999 is removed and one at 1000 stays. The delete
     * runs only after the whole scan, so an exception from any row, such as a missing or
     * unparsable dateInMilli, leaves the table untouched.
     */
    public synchronized boolean periodicLogsCleaner(JSONObject jobj) throws JSONException {
        synchronized (getClass()) {
            String currentTimeInMilli = jobj.get("CurrentTimeInMilli").toString();
            long cutOffMilli = DateUtils.toMillis(currentTimeInMilli);
            JSONArray jsonArryToDelete = new JSONArray();
            // An empty clause reads all rows.
            JSONArray rows = Database.readRecords("AppsJobs", "");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    long dateInMilli = Long.parseLong(row.getString("dateInMilli"));
                    if (dateInMilli < cutOffMilli) {
                        jsonArryToDelete.put(row.getString("reqId"));
                    }
                }
                Database.deleteMultiple("AppsJobs", "reqId", jsonArryToDelete);
            }
        }
        return true;
    }

    /**
     * Builds one complete AppsJobs row from a request and inserts it. The twelve keys read with
     * get, from details to fKey, are required, and a missing one throws JSONException before the
     * insert. Several keys are renamed: details becomes data, postParametrName dataParam, currDate
     * dateToCheck, postStatus status, postBlobUpload blopUpload and engageStatus isEngaged.
     * Optional keys fall back to the defaults below.
     */
    public void serializeData(JSONObject jobj) throws JSONException {
        synchronized (DataInventoryXML.class) {

            String data = null;
            String targetUrl = null;
            String postParametrName = null;
            String imageURIAttribute = null;
            String date;
            String status;
            String reason;
            String userName;
            String categoryName;
            String logCategory;
            String reqID = null;
            String blopUpload;
            String blopUploadUrls;
            String uploadChoice = null;
            String engageStatus = "N";
            String engagedAt = "N/A";
            String currDate;
            String pKey;
            String fKey;
            String interServerEnable = "false";
            String interServerURL = "";
            String clientLob = "";
            String online = "false";
            String referenceId = "";

            // get(...).toString() accepts numbers and booleans as well as strings, unlike the
            // getString calls used for the post keys.
            data = jobj.get("details").toString();
            targetUrl = jobj.get("targetUrl").toString();
            postParametrName = jobj.get("postParametrName").toString();
            imageURIAttribute = jobj.get("imageURIAttribute").toString();
            date = jobj.get("date").toString();
            currDate = jobj.get("currDate").toString();
            uploadChoice = jobj.get("uploadChoice").toString();
            userName = jobj.get("userName").toString();
            categoryName = jobj.get("categoryName").toString();
            logCategory = jobj.get("logCategory").toString();
            pKey = jobj.get("pKey").toString();
            fKey = jobj.get("fKey").toString();

            if (jobj.has("postReqID"))
                reqID = jobj.getString("postReqID");

            if (jobj.has("postStatus"))
                status = jobj.getString("postStatus");
            else
                status = "Pending";

            if (jobj.has("postReason"))
                reason = jobj.getString("postReason");
            else
                reason = "N/A";

            if (jobj.has("postBlobUpload"))
                blopUpload = jobj.get("postBlobUpload").toString();
            else
                blopUpload = "false";

            if (jobj.has("postBlobUploadURL"))
                blopUploadUrls = jobj.get("postBlobUploadURL").toString();
            else
                blopUploadUrls = "N/A";

            if (jobj.has("engageStatus"))
                engageStatus = jobj.get("engageStatus").toString();
            if (jobj.has("engagedAt"))
                engagedAt = jobj.get("engagedAt").toString();
            if (jobj.has("interServerEnable"))
                interServerEnable = jobj.get("interServerEnable").toString();
            if (jobj.has("interServerURL"))
                interServerURL = jobj.get("interServerURL").toString();
            if (jobj.has("clientLob"))
                clientLob = jobj.get("clientLob").toString();
            if (jobj.has("online"))
                online = jobj.get("online").toString();
            if (jobj.has("referenceId"))
                referenceId = jobj.get("referenceId").toString();

            JSONObject jsonObj = new JSONObject();
            JSONArray newJsonArray = new JSONArray();
            // Without postReqID the id is the current epoch milliseconds as text, so two such
            // requests in the same millisecond get the same id.
            if (reqID != null)
                jsonObj.put("reqId", reqID);
            else
                jsonObj.put("reqId", "" + System.currentTimeMillis());
            jsonObj.put("data", data);
            jsonObj.put("imageURIAttribute", imageURIAttribute);
            jsonObj.put("date", date);
            jsonObj.put("targetUrl", targetUrl);
            jsonObj.put("dataParam", postParametrName);
            jsonObj.put("dateToCheck", currDate);
            jsonObj.put("categoryName", categoryName);
            jsonObj.put("uploadChoice", uploadChoice);
            jsonObj.put("status", status);
            jsonObj.put("isMultiUpload", "yes");
            // A new job starts at zero attempts and is marked as a multi-upload.
            jsonObj.put("attempts", "0");
            jsonObj.put("userName", userName);
            jsonObj.put("reason", reason);
            // Insert time in epoch milliseconds; periodicLogsCleaner compares this value with its
            // cut-off.
            jsonObj.put("dateInMilli", "" + new Date().getTime());
            jsonObj.put("blopUpload", blopUpload);
            jsonObj.put("blopUploadUrls", blopUploadUrls);
            jsonObj.put("logCategory", logCategory);
            jsonObj.put("isEngaged", engageStatus);
            jsonObj.put("engagedAt", engagedAt);
            jsonObj.put("pKey", pKey);
            jsonObj.put("fKey", fKey);
            jsonObj.put("interServerEnable", interServerEnable);
            jsonObj.put("interServerURL", interServerURL);
            jsonObj.put("clientLob", clientLob);
            jsonObj.put("online", online);
            jsonObj.put("referenceId", referenceId);
            newJsonArray.put(jsonObj);
            // insert takes an array of rows; here it holds exactly one.
            Database.insert("AppsJobs", newJsonArray);
        }
    }

    /**
     * With XML storage, the data value is written into the entry's data element. Otherwise the
     * whole request, minus methodName and reqID and plus a lastUpdate stamp, is the column update.
     * jobj itself is changed, so the caller sees those keys removed and added.
     */
    public boolean updateDataByID(JSONObject jobj) throws IOException, ParserConfigurationException,
            TransformerConfigurationException, XPathExpressionException, JSONException, SAXException {
        // Both keys are read before the lock, so a request missing data or reqID fails without any
        // change.
        String reqID = jobj.get("reqID").toString();
        String data = jobj.get("data").toString();
        synchronized (DataInventoryXML.class) {
            if (AppConstants.xmlStorageEnabled) {
                initDocument(true);

                String expression = "/CloudComplaintsData/" + "MultiUpload" + "[reqid=$reqID]/"
                        + "data";

                Node node = (Node) newXPath("reqID", reqID).compile(expression).evaluate(doc,
                        XPathConstants.NODE);

                System.out.println(node.getChildNodes().item(0).getNodeValue());

                node.getChildNodes().item(0).setNodeValue(data);
                close();
            } else {
                // methodName and reqID are removed so they are not sent as columns; every other
                // key in the request is updated.
                jobj.remove("methodName");
                jobj.remove("reqID");
                statusUpdaterDate = new Date();
                // The stamp is added only in database mode; the XML entry gets no lastUpdate
                // element.
                jobj.put("lastUpdate", dateFormat.format(statusUpdaterDate));
                Database.update("AppsJobs", jobj, "reqId", reqID);
            }
        }
        return true;
    }

    /**
     * Same flow as updateDataByID for the reason element, but the database branch adds no
     * lastUpdate stamp. Every key left after the removals, not only reason, is written to the row.
     */
    public boolean updateReasonByID(JSONObject jobj) throws IOException, ParserConfigurationException,
            TransformerConfigurationException, XPathExpressionException, JSONException, SAXException {
        // reason is read before the lock, so it must be present even though the database branch
        // sends the whole request.
        String reqID = jobj.get("reqID").toString();
        String reason = jobj.get("reason").toString();
        synchronized (DataInventoryXML.class) {
            if (AppConstants.xmlStorageEnabled) {
                initDocument(true);

                String expression = "/CloudComplaintsData/" + "MultiUpload" + "[reqid=$reqID]/"
                        + "reason";

                Node node = (Node) newXPath("reqID", reqID).compile(expression).evaluate(doc,
                        XPathConstants.NODE);

                System.out.println(node.getChildNodes().item(0).getNodeValue());

                node.getChildNodes().item(0).setNodeValue(reason);
                close();
            } else {
                jobj.remove("methodName");
                jobj.remove("reqID");
                Database.update("AppsJobs", jobj, "reqId", reqID);
            }
        }
        return true;
    }

    /**
     * Same flow as updateDataByID for the status element, including the lastUpdate stamp in
     * database mode. A status of Submitted takes the job out of getInventoryModels, and submitted
     * is what checkPkeystatus matches.
     */
    public boolean updateStatusByID(JSONObject jobj) throws IOException, ParserConfigurationException,
            TransformerConfigurationException, XPathExpressionException, JSONException, SAXException {
        String reqID = jobj.get("reqID").toString();
        String status = jobj.get("status").toString();

        synchronized (DataInventoryXML.class) {
            if (AppConstants.xmlStorageEnabled) {
                initDocument(true);

                String expression = "/CloudComplaintsData/" + "MultiUpload" + "[reqid=$reqID]/"
                        + "status";

                Node node = (Node) newXPath("reqID", reqID).compile(expression).evaluate(doc,
                        XPathConstants.NODE);

                System.out.println(node.getChildNodes().item(0).getNodeValue());

                node.getChildNodes().item(0).setNodeValue(status);
                close();
            } else {
                jobj.remove("methodName");
                jobj.remove("reqID");
                // statusUpdaterDate is overwritten on each call, so it holds only the latest
                // stamp.
                statusUpdaterDate = new Date();
                jobj.put("lastUpdate", dateFormat.format(statusUpdaterDate));
                Database.update("AppsJobs", jobj, "reqId", reqID);
            }
        }
        return true;
    }

    /**
     * Same flow as updateReasonByID for the blopUpload element: no lastUpdate stamp, and the whole
     * remaining request is the update.
     */
    public boolean updateblopUploadByID(JSONObject jobj) throws IOException, ParserConfigurationException,
            TransformerConfigurationException, XPathExpressionException, JSONException, SAXException {
        String reqID = jobj.get("reqID").toString();
        String blopUpload = jobj.get("blopUpload").toString();
        synchronized (DataInventoryXML.class) {
            if (AppConstants.xmlStorageEnabled) {
                initDocument(true);

                String expression = "/CloudComplaintsData/" + "MultiUpload" + "[reqid=$reqID]/"
                        + "blopUpload";

                Node node = (Node) newXPath("reqID", reqID).compile(expression).evaluate(doc,
                        XPathConstants.NODE);

                System.out.println(node.getChildNodes().item(0).getNodeValue());

                node.getChildNodes().item(0).setNodeValue(blopUpload);
                close();
            } else {
                jobj.remove("methodName");
                jobj.remove("reqID");
                Database.update("AppsJobs", jobj, "reqId", reqID);
            }
        }
        return true;
    }

    /**
     * Same flow as updateReasonByID for the blopUploadUrls element: no lastUpdate stamp, and the
     * whole remaining request is the update.
     */
    public boolean updateblopUploadUrlsByID(JSONObject jobj) throws IOException, ParserConfigurationException,
            TransformerConfigurationException, XPathExpressionException, JSONException, SAXException {
        String reqID = jobj.get("reqID").toString();
        String blopUploadUrls = jobj.get("blopUploadUrls").toString();
        synchronized (DataInventoryXML.class) {
            if (AppConstants.xmlStorageEnabled) {
                initDocument(true);

                String expression = "/CloudComplaintsData/" + "MultiUpload" + "[reqid=$reqID]/"
                        + "blopUploadUrls";

                Node node = (Node) newXPath("reqID", reqID).compile(expression).evaluate(doc,
                        XPathConstants.NODE);

                System.out.println(node.getChildNodes().item(0).getNodeValue());

                node.getChildNodes().item(0).setNodeValue(blopUploadUrls);
                close();
            } else {
                jobj.remove("methodName");
                jobj.remove("reqID");
                Database.update("AppsJobs", jobj, "reqId", reqID);
            }
        }
        return true;
    }

    /**
     * name is used as given by initDocument and close; it may be absolute or relative to the
     * working directory.
     */
    public DataInventoryXML(String name) {
        this.name = name;
    }

    /**
     * The name is the year, month, day, 24-hour hour, minute and second as digits, followed by
     * .xml. The relative path resolves against the working directory.
     */
    public DataInventoryXML() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'.xml'");
        Date now = new Date();
        name = sdf.format(now);
    }

    /**
     * Builds a model from a MultiUpload element by matching child tag names without regard to
     * case; whitespace text between the elements has the name #text and matches nothing. Each
     * matched element must have a child node, since item(0) is read directly. Only the eighteen
     * tags listed are read; the rest of the model stays null, except isMultiUpload, which keeps
     * its default.
     */
    private DataInventoryModel getDIM(Node nNode) {
        DataInventoryModel data = new DataInventoryModel();
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            NodeList innerNodes = nNode.getChildNodes();
            for (int j = 0; j < innerNodes.getLength(); j++) {
                Node node = innerNodes.item(j);
                if ("reqid".equalsIgnoreCase(node.getNodeName())) {
                    data.setReqid(node.getChildNodes().item(0).getNodeValue());
                } else if ("status".equalsIgnoreCase(node.getNodeName())) {
                    data.setStatus(node.getChildNodes().item(0).getNodeValue());
                } else if ("data".equalsIgnoreCase(node.getNodeName())) {
                    data.setData(node.getChildNodes().item(0).getNodeValue());
                } else if ("targetUrl".equalsIgnoreCase(node.getNodeName())) {
                    data.setTargetUrl(node.getChildNodes().item(0).getNodeValue());
                } else if ("date".equalsIgnoreCase(node.getNodeName())) {
                    data.setDate(node.getChildNodes().item(0).getNodeValue());
                } else if ("dataParam".equalsIgnoreCase(node.getNodeName())) {
                    data.setDataParam(node.getChildNodes().item(0).getNodeValue());
                } else if ("attempts".equalsIgnoreCase(node.getNodeName())) {
                    data.setAttempts(node.getChildNodes().item(0).getNodeValue());
                } else if ("imageURIAttribute".equalsIgnoreCase(node.getNodeName())) {
                    data.setImageURIAttribute(node.getChildNodes().item(0).getNodeValue());
                } else if ("isMultiUpload".equalsIgnoreCase(node.getNodeName())) {
                    data.setIsMultiUpload(node.getChildNodes().item(0).getNodeValue());
                } else if ("dateInMilli".equalsIgnoreCase(node.getNodeName())) {
                    data.setDateInMilli(node.getChildNodes().item(0).getNodeValue());
                } else if ("blopUpload".equalsIgnoreCase(node.getNodeName())) {
                    data.setBlopUpload(node.getChildNodes().item(0).getNodeValue());
                } else if ("blopUploadUrls".equalsIgnoreCase(node.getNodeName())) {
                    data.setBlopUploadUrls(node.getChildNodes().item(0).getNodeValue());
                } else if ("isEngaged".equalsIgnoreCase(node.getNodeName())) {
                    data.setIsEngaged(node.getChildNodes().item(0).getNodeValue());
                } else if ("engagedAt".equalsIgnoreCase(node.getNodeName())) {
                    data.setEngagedTime(node.getChildNodes().item(0).getNodeValue());
                } else if ("categoryName".equalsIgnoreCase(node.getNodeName())) {
                    data.setCategoryName(node.getChildNodes().item(0).getNodeValue());
                } else if ("uploadChoice".equalsIgnoreCase(node.getNodeName())) {
                    data.setUploadChoice(node.getChildNodes().item(0).getNodeValue());
                } else if ("pKey".equalsIgnoreCase(node.getNodeName())) {
                    data.setPKey(node.getChildNodes().item(0).getNodeValue());
                } else if ("fKey".equalsIgnoreCase(node.getNodeName())) {
                    data.setFKey(node.getChildNodes().item(0).getNodeValue());
                }
            }
        }
        return data;
    }

    /**
     * Plain holder for one job, with every field kept as a string. isMultiUpload starts as yes and
     * all other fields start as null until set.
     */
    public static class DataInventoryModel {
        private String reqid;
        private String status;
        private String reason;
        private String data;
        private String targetUrl;
        private String date;
        private String dataParam;
        private String attempts;
        private String imageURIAttribute;
        /**
         * The default applies whenever the source row or element has no isMultiUpload value.
         */
        private String isMultiUpload = "yes";
        /**
         * Epoch milliseconds as text, set by serializeData when the job is inserted.
         */
        private String dateInMilli;
        private String blopUpload;
        private String blopUploadUrls;
        /**
         * Y marks an engaged job for getInventoryList; any other value counts as not engaged.
         */
        private String isEngaged;
        private String categoryName;
        /**
         * Epoch milliseconds as text, or N/A; read from the engagedAt key or element.
         */
        private String engagedTime;
        /**
         * serializeData stores the request's value, and makeOldNodesUploadReady changes Save to
         * Send.
         */
        private String uploadChoice;
        /**
         * Neither getDIM overload sets this field, so it stays null unless a caller sets it.
         */
        private String dateToCheck;
        private String logCategory;
        private String pKey;
        private String fKey;
        private String interServerEnable;
        private String interServerURL;
        private String clientLob;
        private String online;
        private String referenceId;

        /**
         * @return the data
         */
        public String getData() {
            return data;
        }

        /**
         * @param data the data to set
         */
        public void setData(String data) {
            this.data = data;
        }

        /**
         * @return the reqid
         */
        public String getReqid() {
            return reqid;
        }

        /**
         * @param reqNo the reqid to set
         */
        public void setReqid(String reqNo) {
            this.reqid = reqNo;
        }

        /**
         * @return the status
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status the status to set
         */
        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * @return the targetUrl
         */
        public String getTargetUrl() {
            return targetUrl;
        }

        /**
         * @param targetUrl the targetUrl to set
         */
        public void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        /**
         * @return the date
         */
        public String getDate() {
            return date;
        }

        /**
         * @param date the date to set
         */
        public void setDate(String date) {
            this.date = date;
        }

        /**
         * @return the dataParam
         */
        public String getDataParam() {
            return dataParam;
        }

        /**
         * @param dataParam the dataParam to set
         */
        public void setDataParam(String dataParam) {
            this.dataParam = dataParam;
        }

        /**
         * @return the attempts
         */
        public String getAttempts() {
            return attempts;
        }

        /**
         * @param attempts the attempts to set
         */
        public void setAttempts(String attempts) {
            this.attempts = attempts;
        }

        /**
         * @return the imageURIAttribute
         */
        public String getImageURIAttribute() {
            return imageURIAttribute;
        }

        /**
         * @param imageURIAttribute the imageURIAttribute to set
         */
        public void setImageURIAttribute(String imageURIAttribute) {
            this.imageURIAttribute = imageURIAttribute;
        }

        /**
         * @return the isMultiUpload
         */
        public String getIsMultiUpload() {
            return isMultiUpload;
        }

        /**
         * @param isMultiUpload the isMultiUpload to set
         */
        public void setIsMultiUpload(String isMultiUpload) {
            this.isMultiUpload = isMultiUpload;
        }

        public String getDateInMilli() {
            return dateInMilli;
        }

        public void setDateInMilli(String dateInMilli) {
            this.dateInMilli = dateInMilli;
        }

        public String getBlopUpload() {
            return blopUpload;
        }

        public void setBlopUpload(String blopUpload) {
            this.blopUpload = blopUpload;
        }

        public String getBlopUploadUrls() {
            return blopUploadUrls;
        }

        public void setBlopUploadUrls(String blopUploadUrls) {
            this.blopUploadUrls = blopUploadUrls;
        }

        /**
         * getInventoryList compares this value with Y ignoring case and calls equalsIgnoreCase on
         * it, so it must be non-null there.
         */
        public String getIsEngaged() {
            return isEngaged;
        }

        public void setIsEngaged(String isEngaged) {
            this.isEngaged = isEngaged;
        }

        /**
         * getInventoryList parses this value as a long unless it is N/A.
         */
        public String getEngagedTime() {
            return engagedTime;
        }

        public void setEngagedTime(String engagedTime) {
            this.engagedTime = engagedTime;
        }

        /**
         * @return the categoryName
         */
        public String getCategoryName() {
            return categoryName;
        }

        public String getUploadChoice() {
            return uploadChoice;
        }

        public void setUploadChoice(String uploadChoice) {
            this.uploadChoice = uploadChoice;
        }

        public String getDateToCheck() {
            return dateToCheck;
        }

        public void setDateToCheck(String dateToCheck) {
            this.dateToCheck = dateToCheck;
        }

        /**
         * @param categoryName the categoryName to set
         */
        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        /**
         * @return the reason
         */
        public String getReason() {
            return reason;
        }

        /**
         * @param reason the reason to set
         */
        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getLogCategory() {
            return logCategory;
        }

        public void setLogCategory(String logCategory) {
            this.logCategory = logCategory;
        }

        public String getPKey() {
            return pKey;
        }

        public void setPKey(String pKey) {
            this.pKey = pKey;
        }

        public String getFKey() {
            return fKey;
        }

        public void setFKey(String fKey) {
            this.fKey = fKey;
        }

        public String getInterServerEnable() {
            return interServerEnable;
        }

        public void setInterServerEnable(String interServerEnable) {
            this.interServerEnable = interServerEnable;
        }

        public String getInterServerURL() {
            return interServerURL;
        }

        public void setInterServerURL(String interServerURL) {
            this.interServerURL = interServerURL;
        }

        public String getClientLob() {
            return clientLob;
        }

        public void setClientLob(String clientLob) {
            this.clientLob = clientLob;
        }

        public String getOnline() {
            return online;
        }

        public void setOnline(String online) {
            this.online = online;
        }

        public String getReferenceId() {
            return referenceId;
        }

        public void setReferenceId(String referenceId) {
            this.referenceId = referenceId;
        }

    }

}
