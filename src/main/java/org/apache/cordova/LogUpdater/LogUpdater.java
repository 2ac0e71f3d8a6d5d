/*
 * Cordova plugin that, for the "startRefresh" action, reads not-yet-submitted job rows for a
 * request id on a background thread. It turns those rows into inventory models through reflective
 * calls into app classes, then passes the first model to a post helper. execute stores the id and
 * callback and fills the package names once, then calls startRefresh. startRefresh answers at once
 * with a kept NO_RESULT, and the worker later sends success or error. Failures from both methods
 * meet in the static errorMsg, which the worker reads and clears after reporting.
 */
package org.apache.cordova.LogUpdater;

import com.brisaria.ITCloyalty.app.AppConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUpdater extends CordovaPlugin {

    private static final Logger log = LoggerFactory.getLogger(LogUpdater.class);
    private static Class<?> cls = null;
    /**
     * Static, so it is shared by every instance and thread; null after the work means success, and
     * it is reset to null only after an error has been sent.
     */
    private static String errorMsg = null;
    public CallbackContext callbackContext;
    public String logKey;

    private static String PACKAGE_NAME;
    /**
     * APP_PACKAGE cut at its last dot, e.g. "a.b.client" gives "a.b"; getInventoryModel loads the
     * Database class from under this prefix.
     */
    private static String PACKAGE_NAME_TILL_CLIENT;

    private void startRefresh(final String reqId, final CallbackContext callbackContext) {
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    cls = Class.forName(AppConstants.APP_PACKAGE+".DataInventoryXML");
                    List list = getInventoryModel(cls, reqId);
                    // An empty or null list skips processing, yet the result is still an error if
                    // getInventoryModel stored one in errorMsg.
                    if (null != list && list.size() > 0) {
                        try {

                            // Only the first model is processed; any others in the list are
                            // ignored.
                            Object model = list.get(0);
                            Class postHelperClass = Class.forName(AppConstants.APP_PACKAGE+".PostHelper");
                            Object postHelper = postHelperClass.newInstance();
                            Method processModel = postHelperClass.getDeclaredMethod("processDataInventoryModel", Class.forName(AppConstants.APP_PACKAGE+".DataInventoryXML$DataInventoryModel"));
                            if (null != processModel) {
                                processModel.invoke(postHelper, model);
                            }

                        } catch (Exception ex){
                            log.error("Exception :",ex);
                            errorMsg = ExceptionUtils.getStackTrace(ex);
                            // Rethrowing sends the failure to the outer catch, which logs it again
                            // and stores the same stack trace.
                            throw  ex;
                        }
                    }

                } catch (Exception ex) {
                    log.error("Exception :",ex);
                    errorMsg = ExceptionUtils.getStackTrace(ex);
                }

                // This runs after both catches, so exactly one success or error call goes out per
                // refresh.
                if (errorMsg == null) {
                    callbackContext.success("TASK_DONE");
                } else {
                    callbackContext.error(errorMsg);
                    errorMsg = null;
                }

            }

        });
// do not call callbackContext.success(); yet
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeping the callback lets the worker's later success or error still reach JavaScript
        // after this immediate empty result.
        result.setKeepCallback(true); // keep callback
        callbackContext.sendPluginResult(result);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Locking on the plugin stops two execute calls from interleaving their writes to logKey
        // and callbackContext; the refresh itself runs outside the lock.
        synchronized (this) {
            if (action.equals("startRefresh")) {
                log.info(args.toString());
                this.logKey = args.getString(0);
                this.callbackContext = callbackContext;
                // The names are static, so they are computed once per process, on the first
                // startRefresh.
                if (PACKAGE_NAME == null) {
                    PACKAGE_NAME = cordova.getActivity().getPackageName();
                    PACKAGE_NAME_TILL_CLIENT = AppConstants.APP_PACKAGE.substring(0,AppConstants.APP_PACKAGE.lastIndexOf("."));
                }
                startRefresh(logKey, callbackContext);
                return true;
            }
            // Returning false tells Cordova the action is not handled here.
            return false;
        }
    }

    /**
     * Returns null if a lookup fails before the list is created, and a partly filled list if one
     * fails mid-loop; either way the failure is kept in errorMsg, so the caller answers an error.
     */
    public List getInventoryModel(Class mClass, String reqid) {

        List inventoryxml = null;
        try {
            Class databaseClass = Class.forName(PACKAGE_NAME_TILL_CLIENT+".db.Database");
            Method readRecords = databaseClass.getMethod("readRecords", String.class, String.class);
            Class act = Class.forName(AppConstants.APP_PACKAGE+".CommonUtilities");
            // quotes are doubled so the id cannot break out of the SQL literal
            String qry = "where status!='Submitted' and reqId='" + String.valueOf(reqid).replace("'", "''") + "'";
            // readRecords is invoked with a null target, so it must be static; it returns the
            // matching AppsJobs rows as a JSONArray.
            JSONArray pJobs = (JSONArray) readRecords.invoke(null, "AppsJobs", qry);
            Class modelClass = Class.forName(AppConstants.APP_PACKAGE+".DataInventoryXML$DataInventoryModel");
            Class storeClass = Class.forName(AppConstants.APP_PACKAGE+".DataInventoryXML");
            inventoryxml = new ArrayList();
            for (int i = 0; i < pJobs.length(); i++) {
                JSONObject jObj = pJobs.getJSONObject(i);
                // Rows are filtered again by reqId ignoring case, in addition to the SQL filter.
                if (jObj.optString("reqId", "").equalsIgnoreCase(reqid)) {
                    Method getDim = storeClass.getMethod("getDIM", JSONObject.class);
                    Object store = storeClass.newInstance();
                    Object model = getDim.invoke(store, jObj);
                    String fKey = modelClass.getMethod("getFKey").invoke(model).toString();
                    // Rows whose fKey is "N/A" are always added; any other key adds the row only
                    // when checkPkeystatus returns true for it.
                    if (fKey.equalsIgnoreCase("N/A")) {
                        Method getInventoryList = storeClass.getMethod("getInventoryList", List.class, modelClass);
                        getInventoryList.invoke(store, inventoryxml, model);
                    } else {
                        Method checkPkeystatus = storeClass.getMethod("checkPkeystatus", String.class);
                        boolean pKeystatus = (Boolean) checkPkeystatus.invoke(null, fKey);
                        if (pKeystatus) {
                            Method getInventoryList = storeClass.getMethod("getInventoryList", List.class, modelClass);
                            getInventoryList.invoke(store, inventoryxml, model);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            log.error("Exception :",ex);
            errorMsg = ExceptionUtils.getStackTrace(ex);
        }
        // This can be null or partly filled when a lookup throws, as noted above.
        return inventoryxml;

    }

}
