/*
 * Dispatches JSON requests to DataInventoryXML by reflection, calling the public one-argument
 * method named by "methodName" with the whole request. Each call builds a new DataInventoryXML on
 * the store file path. Failures are logged and never thrown back to the caller. enqueue only adds
 * to a shared, unbounded queue, and nothing drains it until start has made the single daemon
 * worker, which sends the requests in the order they arrived.
 */
package com.brisaria.ITCloyalty.app;

import android.os.Environment;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a request to the DataInventoryXML method named by its "methodName" (serializeData,
 * changeAttributeValue, updateStatusByID, periodicLogsCleaner, ...). send runs it at once on the
 * caller's thread; enqueue leaves it to one worker thread that start() begins.
 */
public class RequestSender {

    private static final Logger log = LoggerFactory.getLogger(RequestSender.class);
    private static final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
    private static Thread worker;

    public static void send(JSONObject request) {
        // optString gives an empty name when the key is missing. No method matches that name, so
        // the request is logged as not handled.
        String methodName = request.optString("methodName");
        try {
            DataInventoryXML store = new DataInventoryXML(storeFileName());
            // getMethod finds only public methods whose single parameter is JSONObject.
            DataInventoryXML.class.getMethod(methodName, JSONObject.class).invoke(store, request);
        } catch (InvocationTargetException e) {
            log.error("Request " + methodName + " failed", e.getCause());
        } catch (Exception e) {
            log.error("Request " + methodName + " not handled", e);
        }
    }

    public static void enqueue(JSONObject request) {
        queue.add(request);
    }

    /**
     * The method is synchronized and checks for null, so repeated calls create at most one worker.
     */
    public static synchronized void start() {
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // take blocks until a request is queued. An interrupt ends the worker,
                            // and worker stays non-null afterwards, so start will not make a new
                            // one.
                            send(queue.take());
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "RequestSender");
            // As a daemon thread, the worker does not keep the process's JVM alive.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * The job store's file when xmlStorageEnabled: beside, not on, the backup copy that
     * DataInventoryXML keeps in the user directory.
     */
    private static String storeFileName() {
        // Builds the path from the external storage root, then "/Android/data/", the package name,
        // the user directory, "/jobs/" and the file name.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + AppConstants.packageName
                + "/" + AppConstants.userDirectory + "/jobs/" + AppConstants.FileName;
    }
}
