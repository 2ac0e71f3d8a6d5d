/*
 * Starts the real start screen through CordovaShellTest.start, then reads Cordova's private
 * appView field by reflection to reach its PluginManager. From there it takes the plugin
 * registered under the given service name. execute passes the arguments as a JSONArray with a
 * CallbackContext that records each result, and answer and status read the latest one.
 */
package com.brisaria.ITCloyalty.app;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Test support: a plugin of config.xml as Cordova runs it, made by the PluginManager of the started
 * start screen, and a CallbackContext that records what the plugin answers.
 */
final class CordovaHost {

    final ApplicateProject activity;
    /**
     * A concurrent list, so results sent from plugin threads can be recorded while a test reads
     * them.
     */
    final List<PluginResult> results = new CopyOnWriteArrayList<>();
    private final CordovaPlugin plugin;

    CordovaHost(String service) throws Exception {
        activity = CordovaShellTest.start(new Intent());
        // appView is not public, so reflection is the only way to reach the PluginManager.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugin = ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(service);
    }

    /** Runs the action; gives execute's own return value. */
    boolean execute(String action, Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        // The callback id is the action name. Its sendPluginResult is overridden, so results go
        // only to the results list.
        return plugin.execute(action, array, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /** The message of the last answer (text, or the JSON of an object, array or boolean); null without one. */
    String answer() {
        if (results.isEmpty()) {
            return null;
        }
        PluginResult last = results.get(results.size() - 1);
        return last.getStrMessage() != null ? last.getStrMessage() : last.getMessage();
    }

    int status() {
        // Unlike answer, this throws IndexOutOfBoundsException when no result has been recorded.
        return results.get(results.size() - 1).getStatus();
    }
}
