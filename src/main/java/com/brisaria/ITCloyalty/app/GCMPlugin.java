/*
 * Exposes native Android services to a Cordova web app through one execute method that picks a
 * handler by action name: push registration, queued uploads and image downloads, file and storage
 * paths, location and network readings, memory and permission checks, table upkeep and stored
 * preferences. Most handlers reply once through the CallbackContext passed in, but a few reply
 * later from background work, from NewLocationService or from PermissionHelper, and some send
 * nothing at all. The callbackContext field is assigned after the chain of handlers, and the async
 * location update started by the "user" action replies through it. Much of the state lives in
 * static fields of other classes such as AppConstants, DownloadService, DownloadQueue and
 * CommonUtilities, so handlers affect one another across calls. A phone-state listener registered
 * by the network-strength handler is kept in a field and removed in onDestroy.
 */
package com.brisaria.ITCloyalty.app;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.brisaria.ITCloyalty.db.Database;
import com.brisaria.ITCloyalty.db.SQLiteTableSchema;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * execute returns true for every action except a failed "user" registration, including names that
 * match no handler, which then get no reply.
 */
public class GCMPlugin extends CordovaPlugin
{
    /**
     * Reply channel kept for the async location update; execute assigns it only for actions that
     * do not return early, so branches that return true before the assignment leave the previous
     * value in place.
     */
    private CallbackContext callbackContext;
    /**
     * Background task started by updateUserLocation; its onPostExecute sets the field back to null
     * once the task finishes.
     */
    AsyncTask<Void, Void, Void> locationTask;
    PluginResult.Status successStatus = PluginResult.Status.OK;
    /**
     * Registrar from the most recent getRegisterationId call; each call replaces it.
     */
    private GcmRegistrar gcmRegistrar;
    PluginResult.Status errorStatus = PluginResult.Status.ERROR;
    String senderId = AppConstants.gcmSenderId;
    /**
     * Last id handed to the registration callback; it starts empty and is the value
     * getRegisterationId replies with.
     */
    String registrationId ="";
    Logger logger =LoggerFactory.getLogger(GCMPlugin.class);
    /**
     * Loaded on the first AppUpdate call and reused on later ones.
     */
    SharedPreferences appDetailsPrefs = null;
    /**
     * Registered at most once by the networkStrength handler and unregistered in onDestroy; null
     * until then.
     */
    private PhoneStateListener MyPhoneListener;
	
    /**
     * Content that parses as a JSON object is kept and extended; anything else, such as plain text
     * or a JSON array, is wrapped under payload with a millisecond id, the given contentType and
     * from as sender. Example: content "hi", from "A", type "chat" gives payload "hi", sender "A",
     * contentType and category "chat" plus a time. Returns null only if a put throws.
     */
    public static JSONObject buildMessage(String  from, String content,
                                          String contentType) {
        JSONObject message = null;
        try {
            message = new JSONObject(content);
        } catch(Exception p){
            //ignore parsing errors... its handled with defaults below
        }
        try {
            if(message == null) {
                message = new JSONObject();
                message.put("payload", content);
                message.put("id", System.currentTimeMillis());
                message.put("contentType", contentType);
                message.put("sender", from);
            }
            // category is set on both paths, so a parsed object's own category is replaced by
            // contentType.
            message.put("category", contentType);
            //In any case the incomming item has a self contained "from" or "sender" field
            // this will overrite the informaiton from above.
            if(message != null && message.has("from")) {
                message.put("sender", message.get("from"));
            }
            if(message != null && message.has("url")) {
                message.put("url", message.get("url"));
            }
            // The time is the device's local clock rendered by Date.toString, not a value taken
            // from the content.
            message.put("time", new Date().toString());
            return message;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Describes each dangerous permission as an object with type "permission", the full name as
     * value and the text after the last dot as name, e.g. android.permission.CAMERA gives CAMERA;
     * a name with no dot stays whole because lastIndexOf gives -1 and the substring starts at 0.
     * On an exception the entries built so far are returned.
     */
    private JSONArray listPermissions(Context context) {
        String tempValueName = "";
        JSONArray tempJSONArray = new JSONArray();
        try{
            List<PermissionInfo> dangerPermissions = ApplicateProject.getDangerousPermissions(context);
            int tempCount = 0;
            for (PermissionInfo permissionInfo : dangerPermissions) {
                JSONObject tempJsonObj = new JSONObject();
                tempValueName = permissionInfo.name.substring(permissionInfo.name.lastIndexOf(".")+1);
                tempJsonObj.put("type", "permission");
                tempJsonObj.put("value", permissionInfo.name);
                tempJsonObj.put("name", tempValueName);
                tempJSONArray.put(tempCount,tempJsonObj);
                tempCount++;
            }
        }catch (Exception e){
            logger.error("Exception :",e);
        }
        return tempJSONArray;
    }
    /**
     * Compares the given class name with each running service's class name from ActivityManager;
     * Integer.MAX_VALUE keeps the list from being capped. It uses ApplicateProject.instance as its
     * context, not the Cordova activity.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ApplicateProject.instance.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Looks up the last known GPS fix, falling back to the network provider, on a background
     * AsyncTask, then reports OK through the callbackContext field. It reads that field rather
     * than a parameter, so execute must assign it first, which it does just before the "user"
     * branch calls this.
     */
    private  void updateUserLocation(){
        locationTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // With the location service enabled the shared manager held by LocationService
                    // is used; otherwise a manager is fetched from the application context.
                    if(AppConstants.LOCATION_SERVICE_ENABLED) {
                        Location lc = null;
                        if (LocationService.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                            lc = LocationService.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if (lc == null && LocationService.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                            lc = LocationService.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    } else {
                        Location lc = null;
                        LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                            lc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if (lc == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                            lc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    }
                }catch(Exception e){
                }
                // The OK reply is sent from the background thread whether or not a fix was found,
                // and even if the lookup threw, since the catch above is empty.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "User Location Updated!!"));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing the field after completion leaves it null between calls.
                locationTask = null;
            }

        };
        locationTask.execute(null, null, null);

    }
    /**
     * True when there is an active network that is connected or still connecting; used by
     * saveInventoryXML, by the registration callback and by the "user" action to decide whether to
     * go online.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager  = ((ConnectivityManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
    }
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if(action.equalsIgnoreCase("saveInventoryXML")){
            try {
                JSONObject attributes;
                // Positional arguments map onto these names in order, args[0] to details, args[1]
                // to targetUrl and so on up to args[17] for online; a missing position becomes
                // "N/A".
                String[] requiredAttributeName = new String[]{"details", "targetUrl", "imageURIAttribute", "userName",
                        "date", "categoryName", "postParametrName", "isEditalbeNode", "currDate", "uploadChoice", "nodeID", "logCategory",
                        "pKey", "fKey", "interServerEnable", "interServerURL", "clientLob", "online"};

                attributes = new JSONObject();
                for (int i = 0; i < requiredAttributeName.length; i++) {
                    attributes.put(requiredAttributeName[i], args.optString(i, "N/A"));
                }

                // Index 7 is isEditalbeNode, so whatever the caller passed there is always
                // replaced with false.
                attributes.put(requiredAttributeName[7], false);
                // methodName names the operation for RequestSender, as the deleteLogs and
                // saveOrsend handlers also do.
                attributes.put("methodName", "serializeData");

                String reqID = attributes.getString("nodeID");
                // data repeats args[0], the same value already stored under details.
                String data = args.get(0).toString();
                // An absent, empty, "null" or "N/A" nodeID is replaced by the current time in
                // milliseconds as text.
                if (reqID == null || reqID.equals("") || reqID.equals("null") || reqID.equals("N/A")) {
                    reqID = System.currentTimeMillis() + "";
                }
                // The same id goes under both postReqID and reqId.
                attributes.put("postReqID", reqID);
                attributes.put("reqId", reqID);
                attributes.put("data", data);
                // Every new record starts Pending, with the reason and blob fields set to N/A.
                attributes.put("postStatus", "Pending");
                attributes.put("status", "Pending");
                attributes.put("postReason", "N/A");
                attributes.put("postBlobUpload", "N/A");
                attributes.put("postBlobUploadURL", "N/A");
                attributes.put("blopUpload", "N/A");
                // referenceId is a fresh random UUID on every call, even when the same nodeID is
                // sent again.
                attributes.put("referenceId", UUID.randomUUID() + "");
                // Online, the record is marked engaged with the time in milliseconds before it is
                // handed on and is then also posted at once; offline it is only handed to
                // RequestSender.
                boolean isOnlineEnable = false;
                if (isNetworkAvailable()) {
                    isOnlineEnable = true;
                    attributes.put("engageStatus", "Y");
                    attributes.put("engagedAt", System.currentTimeMillis() + "");
                }
                RequestSender.send(attributes);
                if (isOnlineEnable) {
                    // The model is built from the same attributes object, so it carries the engage
                    // fields set above.
                    DataInventoryXML.DataInventoryModel dbModel = new DataInventoryXML().getDIM(attributes);
                    PostHelper postHelper = new PostHelper();
                    postHelper.postAsync(dbModel);
                }
                // The reply carries no payload; on an exception nothing is sent, yet the method
                // still returns true.
                PluginResult result = new  PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(result);

            }catch(Exception ex){
                ex.printStackTrace();
            }
            return true;
        }
        if (action.equalsIgnoreCase("getRegisterationId")) {
            // The callback stores the id and, when it is non-empty and the device is online,
            // passes it to ServerUtilities.runAsync.
            try {
                gcmRegistrar = new GcmRegistrar(cordova.getActivity(), senderId);
                gcmRegistrar.register(new GcmRegistrar.RegistrationCallback(){

                    @Override
                    public void onRegistered(String registrationId, boolean isNewRegistration) {
                        GCMPlugin.this.registrationId = registrationId;
                        logger.info("GCM Registration Successfully Done.. "+registrationId+" and isNewRegistration "+isNewRegistration);
                        if(!registrationId.isEmpty()){
                            if(isNetworkAvailable()) {
                                ServerUtilities.runAsync(registrationId);
                            }
                        }

                    }

                });
                // The reply uses registrationId as it stands once register returns; the callback
                // updates the field whenever it runs, so the value comes from this registration
                // only if the callback has already run, otherwise from an earlier call or the
                // initial empty string.
                PluginResult r = new PluginResult(PluginResult.Status.OK, registrationId);
                callbackContext.sendPluginResult(r);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if(action.equalsIgnoreCase("deleteLogs")) {
            try {
                // Takes the request id list from the second argument as text and hands a
                // deleteSelectedNodes request to RequestSender, replying OK without a payload.
                JSONObject dataToSend = new JSONObject();
                dataToSend.put("methodName","deleteSelectedNodes");
                dataToSend.put("reqIdList",args.get(1).toString());
                RequestSender.send(dataToSend);
                PluginResult r = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(r);

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return true;
        } else if(action.equalsIgnoreCase("download")) {
            try {
                // Arguments are URL, unique id and target path, in that order; the job's file name
                // holds the URL, its dir path the third argument and its blob key the id.
                String urlToDownload = args.getString(0);
                String uniqueId = args.getString(1);
                String filename = args.getString(2);
                DownloadJob downloadJob = new DownloadJob();
                downloadJob.setFileName(urlToDownload);
                downloadJob.setDirPath(filename);
                downloadJob.setBlobKey(uniqueId);
                // A job that DownloadQueue already contains, by its own contains check, is not
                // added twice; the reply is the same either way.
                boolean exists = DownloadQueue.contains(downloadJob);
                if(!exists){
                    DownloadQueue.add(downloadJob);
                }
                // The reply is the path followed directly by the URL, with no separator.
                PluginResult r = new PluginResult(PluginResult.Status.OK,filename+urlToDownload);
                callbackContext.sendPluginResult(r);

            } catch(Exception ex) {
                ex.printStackTrace();
            }

            return true;
        } else if(action.equalsIgnoreCase("removeCorruptedImage")) {
            try {

                // Argument order differs from download: id first, then URL, file path and the
                // popup flag.
                String  uniqueId = args.getString(0);
                String urlToDownload = args.getString(1);
                String filename = args.getString(2);
                String fromPostPopUp  = args.getString(3);
                try{
                    // The file path is reduced to its parent folder, e.g. /a/b/c.jpg becomes /a/b;
                    // a bare name with no parent gives null.
                    File fileObj = new File(filename);
                    filename = fileObj.getParent();
                }catch(Exception e){
                    e.printStackTrace();
                }

                DownloadJob downloadJob = new DownloadJob();
                downloadJob.setFileName(urlToDownload);
                downloadJob.setDirPath(filename);
                downloadJob.setBlobKey(uniqueId);
                // Unlike download, this job also carries the fromPostPopUp value.
                downloadJob.setFromPostPopUp(fromPostPopUp);
                boolean exists = DownloadQueue.contains(downloadJob);
                if(!exists){
                    DownloadQueue.add(downloadJob);
                }
                PluginResult r = new PluginResult(PluginResult.Status.OK,"SUCCESS");
                callbackContext.sendPluginResult(r);

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }else if(action.equalsIgnoreCase("autoDeleteFiles")){
            try{
                JSONArray fileArr = args.getJSONArray(0);
                for( int i = 0 ; i< fileArr.length(); i++){
                    String fileName = fileArr.get(i).toString();
                    if(fileName.contains("file://")){
                        fileName = fileName.replace("file://", "");
                    }
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // Both outcomes use the OK status, so the caller tells success from failure only
                // by the message text.
                PluginResult r = new PluginResult(successStatus, "success");
                callbackContext.sendPluginResult(r);
            }catch(JSONException e){
                e.printStackTrace();
                PluginResult r = new PluginResult(successStatus, "failure");
                callbackContext.sendPluginResult(r);
            }catch(Exception e){
                e.printStackTrace();
                PluginResult r = new PluginResult(successStatus, "failure");
                callbackContext.sendPluginResult(r);
            }
        }else if(action.equalsIgnoreCase("size")) {
            try {
                // Replies with the length in bytes as text, e.g. "2048"; a missing file or any
                // error gives "0".
                String path = args.getString(0);
                if(path.contains("file://")){
                    path = path.replace("file://", "");
                }
                File fileObj = new File(path);
                long size = 0;
                if(fileObj.exists()){
                    size = fileObj.length();
                }
                PluginResult r = new PluginResult(successStatus, size+"");
                callbackContext.sendPluginResult(r);

            } catch (Exception e) {
                e.printStackTrace();
                PluginResult r = new PluginResult(successStatus, 0+"");
                callbackContext.sendPluginResult(r);
            }
        } else if(action.equalsIgnoreCase("check")) {
            try {
                String url = args.getString(0);
                // The reply is the text "true" or "false" from DownloadService.isNotDownloading
                // for that URL.
                PluginResult r = new PluginResult(PluginResult.Status.OK,DownloadService.isNotDownloading(url)+"");
                callbackContext.sendPluginResult(r);

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }else if(action.equalsIgnoreCase("checkongoingdownload")) {
            try {
				JSONObject downloadInfo = new JSONObject(args.getString(0));
				String path = downloadInfo.getString("path");
				if(path.contains("file://")){
                    path = path.replace("file://", "");
                }
				File file = new File(path);
				downloadInfo.put("currSize", file.length());
				downloadInfo.put("path", path);
                PluginResult  r = new PluginResult(successStatus,downloadInfo.toString());
                callbackContext.sendPluginResult(r);
            } catch(Exception ex) {
                ex.printStackTrace();
                PluginResult  r = new PluginResult(successStatus,"null");
                callbackContext.sendPluginResult(r);
            }
        }else if(action.equalsIgnoreCase("queuesize")) {
            try {
                // The reply is the number of URLs DownloadService holds in progress, as text.
                PluginResult r = new PluginResult(PluginResult.Status.OK, DownloadService.inProgressUrls.size()+"");
                callbackContext.sendPluginResult(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }else if(action.equalsIgnoreCase("deleteNotificationFile")) {
            try{
                // Deletes the external storage path category/userid/notificationID, e.g. arguments
                // u1, n5, alerts give <external root>/alerts/u1/n5. No result is sent.
                String userid =  args.getString(0);
                String notificationID = args.getString(1);
                String category =  args.getString(2);
                String storagePath = Environment.getExternalStorageDirectory().getPath()+"/"+category+"/"+userid+"/"+notificationID;
                try {
                    File file = new File(storagePath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }catch(Exception e2){
                e2.printStackTrace();
            }
        }else if(action.equals("notificationXml")) {
            try {
                // Passes the first argument to DownloadService.recordNotification; no result is
                // sent, and the action name must match exactly.
                DownloadService.recordNotification(args.getString(0));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if( action.equalsIgnoreCase("getNotfFilePath")){
            try{
                // Replies with the external storage root followed by a slash.
                String storagePath = Environment.getExternalStorageDirectory().getPath()+"/";
                if (storagePath != null) {
                    PluginResult r = new PluginResult(successStatus, storagePath+"");
                    callbackContext.sendPluginResult(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("messages")) {
        } else if (action.equals("isGPSEnabled")) {
            // exist starts true, so a device with no GPS provider at all reports OK; only a
            // disabled GPS provider or an exception reports ERROR.
            LocationManager locationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean exist = true;
            try {
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    exist = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                exist = false;
                e.printStackTrace();
            }
            PluginResult r = exist ? new PluginResult(PluginResult.Status.OK) : new PluginResult(PluginResult.Status.ERROR);
            callbackContext.sendPluginResult(r);
        } else if (action.equals("redirectToSettings")) {
            // Opens the location settings screen; no result is sent.
            this.redirectToLocationSettings();
        } else if (action.equals("Status")) {
            // Here exist starts false, so a missing or disabled GPS provider both reply "NETWORK"
            // and only an enabled one replies "GPS"; both replies use OK.
            LocationManager locationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean exist = false;
            try {
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    exist = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (exist) {
                PluginResult  r = new PluginResult(successStatus,"GPS");
                callbackContext.sendPluginResult(r);
            } else {
                PluginResult  r = new PluginResult(successStatus,"NETWORK");
                callbackContext.sendPluginResult(r);
            }
         } else if (action.equals("netDate")) {
            try {
                // Replies with the time of the last known fix in milliseconds since the epoch,
                // preferring GPS and falling back to the network provider; with neither, the reply
                // is an ERROR with "No location available".
                Location lc = null;
                if (AppConstants.LOCATION_SERVICE_ENABLED) {
                    if (LocationService.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        lc = LocationService.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (lc == null && LocationService.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        lc = LocationService.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } else {
                    LocationManager locationManager = (LocationManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        lc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (lc == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        lc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if (lc != null) {
                    long locTime = lc.getTime();
                    PluginResult r = new PluginResult(successStatus, locTime+"");
                    callbackContext.sendPluginResult(r);
                } else {
                    callbackContext.sendPluginResult(new PluginResult(errorStatus, "No location available"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(errorStatus, e.toString()));
            }
        } else if(action.equalsIgnoreCase("getdeviceID")){
            try{
                // The callback fills regId with the id for an existing registration and with an
                // empty string for a new one. The object is serialized once register returns, so
                // if the callback has not run by then the reply is "{}".
                final JSONObject regIdJson = new JSONObject();
                new GcmRegistrar(cordova.getActivity(), AppConstants.gcmSenderId).register(new GcmRegistrar.RegistrationCallback(){

                    @Override
                    public void onRegistered(String registrationId, boolean isNewRegistration) {
                        if(!isNewRegistration){
                            try {
                                regIdJson.put("regId",registrationId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            try {
                                regIdJson.put("regId","");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                PluginResult r = new PluginResult(PluginResult.Status.OK, regIdJson.toString());
                callbackContext.sendPluginResult(r);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getEncryptedData")) {
            try {
                // Encrypts the first argument with Encryptor and replies with the result as text;
                // on an exception nothing is sent.
                String inputData = args.getString(0);
                Encryptor encryptor = new Encryptor();
                String encryptedData = encryptor.encrypt(inputData);
                PluginResult r = new PluginResult(successStatus, encryptedData+"");
                callbackContext.sendPluginResult(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(action.equalsIgnoreCase("deleteFile")){
            try{
                JSONArray fileArr = args.getJSONArray(0);
                // Names are relative to the external storage root, or to <external
                // root>/Android/data/<packageName>/<APP_FOLDER>/ when APP_FOLDER is set. A failure
                // on one file is logged and the rest are still tried; no result is sent.
                String filePath = Environment.getExternalStorageDirectory().getPath()+"/";
                if(AppConstants.APP_FOLDER != null){
                    filePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+AppConstants.packageName+"/"+AppConstants.APP_FOLDER+"/";
                }
                for( int i = 0 ; i< fileArr.length(); i++){
                    String storagePath = filePath+fileArr.get(i).toString();
                    try {
                        File file = new File(storagePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }catch(Exception e2){
                e2.printStackTrace();
            }
        }else if(action.equalsIgnoreCase("getFilePath")){
            try{
                // Replies with the same base folder that deleteFile joins names onto, so the two
                // rules have to stay alike.
                String storagePath =  "";
                if(AppConstants.APP_FOLDER == null){
                    storagePath = Environment.getExternalStorageDirectory().getPath()+"/";
                }else{
                    storagePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+AppConstants.packageName+"/"+AppConstants.APP_FOLDER+"/";
                }
                if (storagePath != null) {
                    PluginResult r = new PluginResult(successStatus, storagePath+"");
                    callbackContext.sendPluginResult(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(action.equalsIgnoreCase("getdeviceDetails")){
            try{
                // Delegates to DeviceDetails with the telephony manager and the Cordova interface
                // and replies with its string; nothing is sent on an exception.
                TelephonyManager telephonyManager = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                DeviceDetails dd  = new DeviceDetails();
                String deviceDetailObj = dd.getDeviceDetails(telephonyManager,cordova);
                PluginResult r = new PluginResult(successStatus, deviceDetailObj+"");
                callbackContext.sendPluginResult(r);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        else if(action.equalsIgnoreCase("dateSettingRedirect")) {
            // The activity is started from the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required; no result is sent.
            Intent dateIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            dateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().getApplicationContext().startActivity(dateIntent);
        }
        else if(action.equalsIgnoreCase("getRamDetails")) {
           try{
               // Sums memory use over the running app processes and replies
               // "privateDirty~pss~sharedDirty", each a total in kilobytes as Debug.MemoryInfo
               // reports, e.g. "12000~34567.0~8000"; PSS is summed as a double and so prints with
               // a decimal.
               Context context = cordova.getActivity().getApplicationContext();
               ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
               List<ActivityManager.RunningAppProcessInfo> runningAppProcess = activityManager.getRunningAppProcesses();
               // The TreeMap keys processes by pid, so they are visited in ascending pid order and
               // a repeated pid appears once.
               Map<Integer, String> pidMap = new TreeMap<Integer, String>();
               for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcess) {
                   pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
               }

               Iterator<Integer> iterator = pidMap.keySet().iterator();
               int totalPrivateDirty = 0;
               double totalPss = 0;
               int totalSharedDirty = 0;
                
               while (iterator.hasNext()) {
                   int pid = iterator.next();
                   // Memory is requested one pid at a time through a one-element array.
                   int pids[]  = new int[1];
                   pids[0] = pid;
                   Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
                   for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
                       totalPrivateDirty += pidMemoryInfo.getTotalPrivateDirty();
                       totalPss += pidMemoryInfo.getTotalPss();
                       totalSharedDirty+= pidMemoryInfo.getTotalSharedDirty();
                   }
                   
               }
               callbackContext.sendPluginResult(new PluginResult(successStatus, totalPrivateDirty+"~"+totalPss+"~"+totalSharedDirty));
           }catch(Exception e){
               e.printStackTrace();
               callbackContext.sendPluginResult(new PluginResult(errorStatus, e.toString()));
           }

        }else if(action.equalsIgnoreCase("getGPS")) {
            // Picks the most accurate last known fix among enabled providers: a smaller accuracy
            // radius wins and a tie keeps the earlier provider. Example: gps at 12 m and network
            // at 40 m reply with the gps fix. A fix with accuracy of 1000000 or more is never
            // taken, and with no fix the reply is "0.0~0.0~0.0~0.0".
            LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            double bestAccuracy = 1000000;
            double latitude  = 0;
            double longitude  = 0;
            double accuracy  = 0;
            double altitude  = 0;
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestAccuracy > l.getAccuracy()) {

                    latitude =  l.getLatitude();
                    longitude = l.getLongitude();
                    accuracy =  l.getAccuracy();
                    altitude =  l.getAltitude();
                    bestAccuracy = l.getAccuracy();
                }
            }
            // Reply order is latitude~longitude~accuracy~altitude.
            PluginResult r = new PluginResult(successStatus, latitude+"~"+longitude+"~"+accuracy+"~"+altitude);
            callbackContext.sendPluginResult(r);
        }else if(action.equalsIgnoreCase("saveOrsend")){
            try {
                // Request ids are every text found between a pair of double quotes in the first
                // argument, e.g. ["101","102"] gives 101 and 102. Each gets a changeAttributeValue
                // request setting uploadChoice to Send; no result is sent.
                String reqIds[] = StringUtils.substringsBetween(args.get(0).toString(), "\"", "\"");
                for(int i=0;i<reqIds.length; i++){
                    JSONObject jobj = new JSONObject();
                    jobj.put("methodName", "changeAttributeValue");
                    jobj.put("reqID", reqIds[i]);
                    jobj.put("attributeName", "uploadChoice");
                    jobj.put("attributeValue", "Send");
                    RequestSender.send(jobj);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }else if(action.equalsIgnoreCase("networkStrength")){
            try{
                // Wi-Fi: a share of the signal range; mobile: the first cell's dBm; 0 without a network.
                int strength = 0;
                ConnectivityManager connectManager = (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Needs an active network that is both available and connected; otherwise strength
                // stays 0.
                boolean isNetworkAvailable=connectManager.getActiveNetworkInfo() != null &&  connectManager.getActiveNetworkInfo().isAvailable() &&  connectManager.getActiveNetworkInfo().isConnected();
                if (isNetworkAvailable) {
                    if (connectManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifi = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            List<ScanResult> results = wifi.getScanResults();
                            // Only the scan entry whose BSSID matches the current connection sets
                            // strength; with no match it stays 0.
                            for (ScanResult result : results) {
                                if (result.BSSID.equals(wifi.getConnectionInfo().getBSSID())) {
                                    int level = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(),result.level);
                                    strength = (level * 100) / result.level;
                                }
                            }
                        }
                    } else if (connectManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                        TelephonyManager mTelephonyManager = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

                        int signalstregthDBM=0;
                        // Only the first cell in the list is read; a null list leaves the reading
                        // at 0.
                        if(mTelephonyManager.getAllCellInfo()!=null){
                            CellInfo cellInfo = mTelephonyManager.getAllCellInfo().get(0);
                            CellSignalStrength cellSignalStrength = cellInfo instanceof CellInfoLte
                                    ? ((CellInfoLte) cellInfo).getCellSignalStrength() : ((CellInfoGsm) cellInfo).getCellSignalStrength();
                            signalstregthDBM = cellSignalStrength.getDbm();
                        }
                        strength = signalstregthDBM;

                        // One listener for the plugin's life; onDestroy removes it.
                        if (MyPhoneListener == null) {
                            MyPhoneListener=new PhoneStateListener ();

                            mTelephonyManager.listen(MyPhoneListener ,PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
                        }
                    }
                }
                // The reply is the number as text under OK; an exception replies ERROR with its
                // text.
                callbackContext.sendPluginResult(new PluginResult(successStatus, strength+""));
            }catch(Exception e){
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(errorStatus, e.toString()));
            }
        }else if (action.equals("redirectToAppStore")) {
            this.redirectToAppStore();
        }else if (action.equals("getAppPackageName")) {
            PluginResult  r = new PluginResult(PluginResult.Status.OK,AppConstants.packageName);
            callbackContext.sendPluginResult(r);
        }else if (action.equals("checkNetworkStatus")) {
            // A stricter test than isNetworkAvailable: the active network must be available and
            // connected, not merely connecting. Replies "true" or "false".
            ConnectivityManager connectManager = (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isNetworkAvailable = connectManager.getActiveNetworkInfo() != null && connectManager.getActiveNetworkInfo().isAvailable() && connectManager.getActiveNetworkInfo().isConnected();
            PluginResult r = new PluginResult(successStatus, isNetworkAvailable + "");
            callbackContext.sendPluginResult(r);
        } else if (action.equals("latestUpdate")) {
            // Every latestUpdate row is read before all are deleted, so the reply holds the rows
            // just removed, and the flag that latestUpdateRequired reports is cleared.
            JSONArray tempJSONArray = Database.readRecords("latestUpdate","");
            Database.delete("latestUpdate", "");
            AppConstants.latestUpdateRequired = false;
            PluginResult r = new PluginResult(successStatus,tempJSONArray);
            callbackContext.sendPluginResult(r);
        } else if (action.equals("latestUpdateRequired")) {
            PluginResult r = new PluginResult(successStatus, AppConstants.latestUpdateRequired);
            callbackContext.sendPluginResult(r);
        }else if (action.equals("fetchAppsJob")) {
            JSONObject tempJSONObj = null;
            String queryString = "";
            try {
                // Each key of the optional filter object becomes key = 'value', joined by AND,
                // with single quotes in values doubled. Example:
                // {"status":"Pending","uploadChoice":"Send"} gives WHERE status = 'Pending' AND
                // uploadChoice = 'Send' ORDER BY reqId DESC. With no argument only the ORDER BY is
                // passed.
                if (args.length() > 0)
                tempJSONObj = args.getJSONObject(0);
                if (tempJSONObj != null) {
                    queryString = "WHERE ";
                    Iterator<String> it = tempJSONObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        queryString += key + " = '" + tempJSONObj.getString(key).replace("'", "''") + "'";
                        if(it.hasNext()){
                            queryString +=" AND ";
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Rows come newest first by reqId in every case, including when the filter failed to
            // parse.
            queryString +=" ORDER BY reqId DESC";
            JSONArray tempJSONArray = Database.readRecords("AppsJobs",queryString);
            PluginResult r = new PluginResult(successStatus,tempJSONArray);
            callbackContext.sendPluginResult(r);
        }else if (action.equals("fetchAppsJobwithCondition")) {
            JSONObject tempJSONObj = null;
            String queryString = "";
            try {
                // The condition field is passed to readRecords as given, so it must hold the whole
                // clause text; without an argument the clause is empty.
                if (args.length() > 0)
                tempJSONObj = args.getJSONObject(0);
                if (tempJSONObj != null) {
                    queryString =tempJSONObj.get("condition").toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray tempJSONArray = Database.readRecords("AppsJobs",queryString);
            PluginResult r = new PluginResult(successStatus,tempJSONArray);
            callbackContext.sendPluginResult(r);
        } else if(action.equals("getApplicationData")){
            JSONArray tempJSONArray = Database.readRecords("application_data","");
            PluginResult r = new PluginResult(successStatus,tempJSONArray);
            callbackContext.sendPluginResult(r);
        }else if(action.equalsIgnoreCase("clientFilesConfiguration")){
            try{
                JSONObject clientConfig = null;   
                // The first argument selects the client config by class name; the running app's
                // package name is added under PACKAGE_NAME before replying.
                String className = args.get(0).toString();
                if(className != null  && className != "null"){
                    clientConfig = AppConfig.getClientConfig(className);
                }else{
                    clientConfig = AppConfig.getDefaultConfig();
                }
                clientConfig.put("PACKAGE_NAME", cordova.getContext().getPackageName());
                PluginResult r = new PluginResult(successStatus, clientConfig);
                callbackContext.sendPluginResult(r);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if(action.equalsIgnoreCase("readAppJobsTable")){
            try{
                // Walks every table described by SQLiteTableSchema and skips those not yet in the
                // database. An existing empty table is dropped and recreated from the schema's
                // query and index settings. A table with rows is tested by inserting its dummyData
                // row: if that works the row is removed with deleteQuery, otherwise the table is
                // rebuilt and the saved rows put back.
                SQLiteTableSchema tableSchema = new SQLiteTableSchema();
                JSONObject tablesForCreation = tableSchema.tableSchema();
                Iterator<String> tableNames = tablesForCreation.keys();
                while(tableNames.hasNext()) {
                    String key = tableNames.next();
                    JSONObject nestedObj = tablesForCreation.getJSONObject(key);

                    boolean tableInDB = Database.checkExistingTables( nestedObj.get("tableName").toString());

                    if(tableInDB){
                        JSONArray records = Database.readRecords(nestedObj.get("tableName").toString(),"");
                        if(records == null || records.length() == 0){

                            Database.dropTable(nestedObj.get("tableName").toString());
                            Database.createNewTables( nestedObj.get("query").toString(), 
                                Boolean.parseBoolean( nestedObj.get("indexReq").toString() ), 
                                nestedObj.get("indexName").toString(), 
                                nestedObj.get("tableName").toString(),
                                nestedObj.get("indexCols").toString() );
                            // Right after a recreate latestUpdate holds no rows, so the count is 0
                            // and the update flag is cleared.
                            if((nestedObj.get("tableName").toString()).equalsIgnoreCase("latestUpdate")){
                                long countRecords = Database.getCount("latestUpdate","");
                                if(countRecords == 0){
                                    AppConstants.latestUpdateRequired = false;
                                }
                            }
                        }else{
                            // A table whose schema no longer accepts the dummy row is rebuilt, keeping its records
                            JSONArray tempJSONArray = new JSONArray();
                            tempJSONArray.put(nestedObj.getJSONObject("dummyData"));
                            // insert returns -1 when the row is refused; that is the test for a
                            // schema the dummy row no longer fits.
                            if(Database.insert(nestedObj.get("tableName").toString(),tempJSONArray) != -1L){
                                String deleteQuery = nestedObj.get("deleteQuery").toString();
                                Database.delete(nestedObj.get("tableName").toString(), deleteQuery);
                            }else if(records != null && records.length() > 0){
                                Database.dropTable(nestedObj.get("tableName").toString());
                                Database.createNewTables( nestedObj.get("query").toString(), 
                                    Boolean.parseBoolean( nestedObj.get("indexReq").toString() ), 
                                    nestedObj.get("indexName").toString(), 
                                    nestedObj.get("tableName").toString(),
                                    nestedObj.get("indexCols").toString() );

                                // The records read before the drop are written back into the new
                                // table in one insert.
                                Database.insert(nestedObj.get("tableName").toString(),records);
                                if((nestedObj.get("tableName").toString()).equalsIgnoreCase("latestUpdate")){
                                    long countRecords = Database.getCount("latestUpdate","");
                                    if(countRecords == 0){
                                        AppConstants.latestUpdateRequired = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // The reply is an empty string under OK whether or not any step failed.
            PluginResult r = new PluginResult(successStatus,"");
            callbackContext.sendPluginResult(r);
        }else if("checkFilePathExistOrNot".equalsIgnoreCase(action)){
            try{
                String filename = args.getString(0);
                if(filename.contains("file://")){
                    filename = filename.replace("file://", "");
                }
                File file = new File(filename);
                boolean isFileExists = file.exists();
                PluginResult result = new PluginResult(successStatus,isFileExists);
                callbackContext.sendPluginResult(result);
            }catch(Exception e){
                e.printStackTrace();
            }
		}else if("JAVADB".equalsIgnoreCase(action)){
			try {
				// The first argument goes to JavaDbQuery unchanged; a null result is sent as an
				// empty string.
				Object  queryResult = JavaDbQuery.runQuery(args.get(0));
	            if (queryResult == null)
	            {
	                queryResult = "";
	            }
	            PluginResult result = new PluginResult(successStatus, queryResult.toString());
				// Keeping the callback lets later results reach the same JavaScript callback after
				// this one.
				result.setKeepCallback(true);
	            callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        return true;
		}else if( "getGPSThroughService".equals(action)){
			// Starts NewLocationService only if it is not already running, then reads the
			// LocationFix singleton.
			if(!isServiceRunning(NewLocationService.class)){
				final Context ctx = cordova.getActivity().getApplicationContext();
				Intent locationIntent = new Intent(ctx.getApplicationContext(), NewLocationService.class);
				ctx.startService(locationIntent);
			}
			LocationFix fix = LocationFix.getInstance();
			String lat = ""+fix.getLatitude();
			String lng = ""+fix.getLongitude();
			String accuracy = ""+fix.getAccuracy();
			String time = ""+fix.getTime();
			double currentDistance = fix.getAccuracy();
			// A latitude that prints as 0.0, taken as no fix, or an accuracy radius above
			// defaultRadius makes NewLocationService request a fresh location and reply through
			// the callback later. Example: accuracy 650 with the default 500 requests; 120 replies
			// now with lat~lng~accuracy~time.
			if("0.0".equals(lat) || currentDistance > defaultRadius){
				NewLocationService.requestLocation(currentDistance,callbackContext);
			}else{
				PluginResult result = new PluginResult(successStatus,lat+"~"+lng+"~"+accuracy+"~"+time);
				callbackContext.sendPluginResult(result);
			}
		}else if("NewLocationService".equals(action)){
			// Starts the service without checking whether it runs and replies "true" at once.
			final Context ctx = cordova.getActivity().getApplicationContext();
			Intent locationIntent = new Intent(ctx.getApplicationContext(), NewLocationService.class);
			ctx.startService(locationIntent);
			PluginResult result = new PluginResult(successStatus,"true");
			callbackContext.sendPluginResult(result);
		}else if ("DOWNLOAD_IMAGE_IN_BACKGROUND".equalsIgnoreCase(action)) {
            // The table and file work runs on an AsyncTask; SUCCESS is sent as soon as the task is
            // queued, before any of that work has happened.
            AsyncTask<Object, Void, Boolean> callTask = new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... args) {
                    try{
                        JSONObject inputs = (JSONObject)args[0];
                        String dirName = inputs.getString("dirName");
                        String dirPath = inputs.getString("dirName"); 
                        if(dirName.contains("file://")){
                            dirName = dirName.replace("file://","");
                        }
                        JSONObject downloadImageConfig = inputs.getJSONObject("downloadImgConfig");
                        String filterCond = inputs.has("filterCond") ? inputs.getString("filterCond") : "";
                        Iterator<String> tableIds = downloadImageConfig.keys();
                        while(tableIds.hasNext()){
                            String tableId = tableIds.next();
                            // Each key of downloadImgConfig is a table name mapped to column
                            // suffixes; a suffix s stands for the columns fileName<s>, blobKey<s>
                            // and filePath<s>.
                            JSONArray imageColumns = downloadImageConfig.getJSONArray(tableId);
                            String whereCond = "";
                            String selectCond = "";
                            for(int i = 0; i < imageColumns.length(); i++){
                                String col = imageColumns.getString(i);
                                selectCond += "fileName"+col+",";
                                selectCond += "blobKey"+col+",";
                                selectCond += "filePath"+col+",";
                                if(i == 0){
                                    whereCond += " WHERE (";
                                }
                                whereCond += "filePath"+col+" = '' OR ";
                            }

                            // The substrings drop the trailing " OR " and comma. Example: suffixes
                            // 1 and 2 give SELECT DISTINCT
                            // fileName1,blobKey1,filePath1,fileName2,blobKey2,filePath2 with WHERE
                            // (filePath1 = '' OR filePath2 = '') and filterCond appended right
                            // after the bracket. An empty suffix list makes the end index
                            // negative, throwing into the outer catch and skipping the remaining
                            // tables.
                            whereCond = whereCond.substring(0,whereCond.length() - 4)+")"+filterCond;
                            selectCond = selectCond.substring(0,selectCond.length() -1);
                            boolean isTableExist = Database.checkExistingTables(tableId);
                            if(isTableExist){
                                JSONArray imageList  = (JSONArray)Database.executeRawQuery("SELECT DISTINCT "+selectCond+" FROM "+tableId+whereCond);
                                for(int i = 0; i < imageList.length(); i++){
                                    JSONObject record = imageList.getJSONObject(i);
                                    for(int j = 0; j < imageColumns.length(); j++){
                                        String col = imageColumns.getString(j);
                                        // A row is selected when any path column is empty, so
                                        // columns already filled are skipped here one by one.
                                        String filePathCurrValue  = record.optString("filePath"+col,"");
                                        if(!filePathCurrValue.equals("")){
                                            continue;
                                        }
                                        String fileName = record.optString("fileName"+col,"");
                                        String blobKey = record.optString("blobKey"+col,"");
                                        // Without both a file name and a blob key there is nothing
                                        // to download or record.
                                        if(fileName.equals("") || blobKey.equals("")){
                                            continue;
                                        }
                                        String absoluteFilePath = dirName+fileName;
                                        File imageFile = new File(absoluteFilePath);
                                        // A missing file is queued for download instead of
                                        // updating the row now; the job carries the table, the
                                        // where clause, the new filePath value and the update
                                        // flag.
                                        if(!imageFile.exists()){
                                            String condition = "where fileName"+col+" = '"+fileName.replace("'", "''")+"'";
                                            JSONObject updateValues = new JSONObject();
                                            updateValues.put("filePath"+col,absoluteFilePath);
                                            DownloadJob downloadJob = new DownloadJob();
                                            downloadJob.setFileName(fileName);
                                            downloadJob.setDirPath(dirPath);
                                            downloadJob.setBlobKey(blobKey);
                                            downloadJob.setUpdateCondition(condition);
                                            downloadJob.setUpdateValues(updateValues);
                                            downloadJob.setUpdateRequired(true);
                                            downloadJob.setTableName(tableId);
                                            if(!DownloadQueue.contains(downloadJob)){
                                                DownloadQueue.add(downloadJob);
                                            }
                                            continue;
                                        }
                                        // The file is already on disk, so the row is updated at
                                        // once; the where clause matches every row with that file
                                        // name, not only this record.
                                        JSONObject updateQueryVal   = new JSONObject();
                                        updateQueryVal.put("filePath"+col,absoluteFilePath);
                                        String condition =  "where fileName"+col+" = '"+fileName.replace("'", "''")+"'";
                                        try{
                                            Database.update(tableId, updateQueryVal, condition);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        
                                    }
                                }
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // The Boolean result is always null.
                    return null;
                }
            };
            try{
                callTask.execute(args.get(0));
                callbackContext.sendPluginResult(new PluginResult(successStatus, "SUCCESS"));	
            }catch(Exception e){
                e.printStackTrace();
            }
		}else if("CHANGE_JAVA_CONFIGURATION".equals(action)){
            try{
                // Only the key enableSqliteConnection has an effect, turning the flag on; nothing
                // here turns it off, and any other key still replies SUCCESS.
                JSONObject params = (JSONObject) args.get(0);
                String key = params.getString("key");
                if("enableSqliteConnection".equals(key)){
                    AppConstants.sqliteConnectionEnabled = true;
                }
                callbackContext.sendPluginResult(new PluginResult(successStatus, "SUCCESS"));
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if("START_BACKGROUND_DATASYNC_ON_LOGIN".equals(action)){
                try{
                    Context context = cordova.getActivity().getApplicationContext();
                    // Starts DownloadService's sync job with the application context and replies
                    // SUCCESS right away.
                    new DownloadService().startSyncJob(context);
                    callbackContext.sendPluginResult(new PluginResult(successStatus, "SUCCESS"));
                }catch(Exception e){
                    e.printStackTrace();
                }
                
        }else if(action.equalsIgnoreCase("getdevicePermissionsInfo")) {
            try{
                DeviceDetails deviceInfo = new DeviceDetails();
                // The fixed set of permissions whose state DeviceDetails reports; the reply is its
                // string.
                String permissionToCheck[] = new String[]{"android.permission.ACCESS_WIFI_STATE","android.permission.INTERNET","android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS","android.permission.ACCESS_FINE_LOCATION","android.permission.CAMERA",
                    "android.permission.ACCESS_NETWORK_STATE","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE" };
                String permissionStatus = DeviceDetails.getPermissionsStatus(cordova.getActivity().getApplicationContext(),permissionToCheck);
                PluginResult r = new PluginResult(successStatus, permissionStatus+"");
                callbackContext.sendPluginResult(r);
            }catch(Exception e){
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(errorStatus, "Failed to get permissions"));
            }
        }else if(action.equalsIgnoreCase("automaticDateTime")){
            // A first argument of "true" turns automatic date and time on and replies "true";
            // "false" only reads the current state and replies it; any other value, including
            // none, replies "true" without checking.
            String automaticFlagValue = args.optString(0, "null");
            if(automaticFlagValue.equalsIgnoreCase("true")){
                DeviceDetails deviceDetails = new DeviceDetails();
                deviceDetails.enableAutomaticDateTime(cordova.getActivity().getApplicationContext());
                callbackContext.sendPluginResult(new PluginResult(successStatus, "true"));
            }else if(automaticFlagValue.equalsIgnoreCase("false")){
                try{
                    DeviceDetails deviceDetails = new DeviceDetails();
                    boolean enabled = deviceDetails.isAutomaticDateTimeEnabled(cordova.getActivity().getApplicationContext());
                    callbackContext.sendPluginResult(new PluginResult(successStatus, enabled+""));
                }catch(Exception e){
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(errorStatus, "Failed"));
                }
            }else{
                callbackContext.sendPluginResult(new PluginResult(successStatus, "true"));
            }
        }else if(action.equalsIgnoreCase("InitalizeOrResetGeofence")){
            String shouldInitializeVal = args.optString(0, "");
            if(shouldInitializeVal.equalsIgnoreCase("Initialize")){
               SharedPreferences applicatePreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("ApplicateGeofence",Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = applicatePreferences.edit();

               boolean isEnable = applicatePreferences.getBoolean("IS_ENABLE", false);
               String strUserName = applicatePreferences.getString("USERNAME", null);
               // Settings are written only on first initialization, when the flag is off and no
               // user name is stored; later calls leave them as they are and reply just "true".
               if(!isEnable && strUserName == null){
                   editor.clear();
                   editor.putBoolean("IS_ENABLE", true);
                   editor.putString("USERNAME", args.optString(1, null));
                    String tempRadius = args.optString(2, "");
                   // A JSON null radius reads back as the text "null" and is replaced by 500.0; a
                   // missing argument also ends up 500.0 through the default below.
                   if(tempRadius.equals("null")){
                       editor.putString("RADIUS", "500.0");
                   }else{
                       editor.putString("RADIUS", args.optString(2, "500.0"));
                   }
                   editor.putString("MODE", args.optString(3, "AUTO"));
                   editor.putString("GEODISTANCE", args.optString(4, "DEFAULT"));
                   editor.putBoolean("T2S", args.optBoolean(5, true));
                   // commit writes synchronously, so the stored values are in place before the
                   // reply goes out.
                   editor.commit();
                   
                   // The ~SHOWINSTRUCTIONS suffix marks the first-time path for the caller.
                   callbackContext.sendPluginResult(new PluginResult(successStatus, "true~SHOWINSTRUCTIONS"));
               }else{
                    callbackContext.sendPluginResult(new PluginResult(successStatus, "true"));
               }
            }else if(shouldInitializeVal.equalsIgnoreCase("Reset")){
                SharedPreferences applicatePreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("ApplicateGeofence",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = applicatePreferences.edit();
                // Reset clears the stored settings, empties NewGeofence and the table named by
                // GEOFENCE_DATA_TABLE, and sends STOP to NewLocationService.
                editor.clear();
                editor.commit();
                Database.executeRawQuery("DELETE FROM NewGeofence");
                Database.executeRawQuery("DELETE FROM "+AppConfig.getValue("GEOFENCE_DATA_TABLE"));
                Intent locationIntent = new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class);
                locationIntent.setAction("STOP");
                cordova.getActivity().getApplicationContext().startService(locationIntent);
               
                callbackContext.sendPluginResult(new PluginResult(successStatus, "true"));
            }else{
                // Any other first argument is refused with ERROR "false".
                callbackContext.sendPluginResult(new PluginResult(errorStatus, "false"));
            }
            
        }else if("AppUpdate".equals(action)){
            String returnStatus = "SUCCESS";
            if(appDetailsPrefs == null){
                appDetailsPrefs = cordova.getActivity().getApplicationContext().getSharedPreferences("APP_DETAILS",Context.MODE_PRIVATE);
            }
            // NoUpdate stores the version from the second argument, NoUpdateVersion reads it back
            // (NA if unset), DropTables reads the stored flag text (false if unset) and
            // ResetDropTables removes it; other values only reply SUCCESS.
            if(args.optString(0, "").equalsIgnoreCase("NoUpdate")){
                SharedPreferences.Editor appDetailsPrefsEditor = appDetailsPrefs.edit();
                appDetailsPrefsEditor.putString("NO_UPDATE_VERSION",args.optString(1, "NA"));
                appDetailsPrefsEditor.commit();
            }else if(args.optString(0, "").equalsIgnoreCase("NoUpdateVersion")){
                returnStatus = appDetailsPrefs.getString("NO_UPDATE_VERSION", "NA");
            }else if(args.optString(0, "").equalsIgnoreCase("DropTables")){
                returnStatus  = appDetailsPrefs.getString("DropTables", "false");
            }else if(args.optString(0, "").equalsIgnoreCase("ResetDropTables")){
                SharedPreferences.Editor appDetailsPrefsEditor = appDetailsPrefs.edit();
                appDetailsPrefsEditor.remove("DropTables");
                appDetailsPrefsEditor.commit();
            }
            callbackContext.sendPluginResult(new PluginResult(successStatus, returnStatus));
        }
        else if ("recreateAppTables".equals(action)) {
            // Replies SUCCESS without touching any table.
            callbackContext.sendPluginResult(new PluginResult(successStatus, "SUCCESS"));
        }else if ("getPermissionsToAsk".equals(action)) {
           JSONArray dangerPermissions = listPermissions(this.cordova.getContext());
           callbackContext.sendPluginResult(new PluginResult(successStatus, dangerPermissions));
        }else if("SetStatusBarColor".equals(action)){
            try{
                String statusBarColor = "Black";
                // An empty or missing color falls back to Black. Color.parseColor accepts the
                // names it knows or #RRGGBB and #AARRGGBB text; anything else throws and is only
                // logged. The call needs Lollipop or later, and no result is sent.
                if(args.length()>0 && !args.optString(0, "").equals("")){
                    statusBarColor = args.getString(0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.cordova.getActivity().getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        else if("featureBasedPermissions".equals(action)){
            try{
                PermissionHelper permissionHelperObj = PermissionHelper.getInstance();
                final Context _context= ApplicateProject.getAppContext();
                String[] permDetails;
                // OpenPermissionsDialog hands control to PermissionHelper and sends no result
                // here.
                if("OpenPermissionsDialog".equals(args.getString(0))){
                    permissionHelperObj.openPermissionsDialog(cordova); 
                }else{
                    // Permission names arrive as one string, split on commas when any comma is
                    // present and on spaces otherwise. Example:
                    // "android.permission.CAMERA,android.permission.ACCESS_FINE_LOCATION" gives
                    // two names.
                    if(args.getString(0).indexOf(',') == -1){
                        permDetails = args.getString(0).split(" ");
                    }else{
                        permDetails = args.getString(0).split(",");
                    } 
                    int grantResult = 0;
                    int permStatus = 0;
                    for(int i=0;i<permDetails.length;i++){
                        grantResult = ContextCompat.checkSelfPermission(_context, permDetails[i]);
                        if (grantResult  !=  PackageManager.PERMISSION_GRANTED) {
                            permStatus++;
                        }
                    }

                    PluginResult nr=new PluginResult(successStatus, "GRANTED");

                    // With every permission granted the reply is GRANTED at once; otherwise
                    // PermissionHelper is asked for all of them, with request code 121, and is
                    // given the callback to reply through.
                    if(permStatus == 0){
                        callbackContext.sendPluginResult(nr);
                    }else{
                        permissionHelperObj.requestPermissions(callbackContext,permDetails,121, cordova.getActivity());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }
        // Every action that did not return earlier reaches here, so this field holds the most
        // recent such callback; updateUserLocation below relies on it.
        this.callbackContext = callbackContext;
        // Test for user registration
        if(args != null && args.length()>0 && action.equalsIgnoreCase("user")) {
            try {
                if(action.equalsIgnoreCase("user")) {
                    // Arguments: 0 user id, 1 pass id, URL-encoded before storing, 2 login token,
                    // 3 orgz, 4 name. DownloadService.userName keeps only the digits of the name,
                    // e.g. "emp-0042" gives "0042". Fewer than five arguments throw and reply
                    // JSON_EXCEPTION.
                    String name = args.getString(4);
                    CommonUtilities.USER_ID = args.getString(0);
                    CommonUtilities.loginToken = args.getString(2);
                    CommonUtilities.orgz = args.getString(3);
                    CommonUtilities.PASS_ID = URLEncoder.encode(args.getString(1));
                    DownloadService.pendingUserId = CommonUtilities.USER_ID;
                    DownloadService.userName = name.replaceAll("[^\\d]","");
                }
                // Online, the location task replies OK later; offline the user fields are still
                // stored but the reply is an ERROR.
                if(isNetworkAvailable()) {
                    this.updateUserLocation();
                }else{
                    PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Registration Failed due to Network Connection Unavailability");
                    this.callbackContext.sendPluginResult(r);
                    // false tells Cordova the action was not handled; the error result above has
                    // already gone out.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                PluginResult r = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
                this.callbackContext.sendPluginResult(r);
            }
        }
        return true;
    }
    public void redirectToAppStore() {
        String packageName = AppConstants.packageName;
        // Tries the store app through a market: URI first and falls back to the store's web page
        // when no activity handles that URI.
        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
        // Both intents are started from the application context, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            cordova.getActivity().getApplicationContext().startActivity(appStoreIntent);
        } catch(ActivityNotFoundException anf) {
            cordova.getActivity().getApplicationContext().startActivity(browserIntent);
        }
    }

    public void redirectToLocationSettings() {
        // Opens the location source settings from the application context, hence the new-task
        // flag; the caller gets no result.
        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().getApplicationContext().startActivity(gpsOptionsIntent);
    }
    @Override
    public void onDestroy() {
        // Listening with LISTEN_NONE unregisters the listener so the telephony service stops
        // delivering signal updates to it once the plugin is gone.
        if (MyPhoneListener != null) {
            ((TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(MyPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

   /**
    * Accuracy limit in meters for getGPSThroughService: a stored fix less accurate than this is
    * refreshed. It is public and static, so a change applies to every instance.
    */
   public static double defaultRadius = 500.0;
}
