package com.brisaria.ITCloyalty.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

/**
 * This plugin allows the user to view the applications details/settings in
 * the Android application management screen.
 */
public class Settings extends CordovaPlugin {

	/**
	 * Only "openCache" opens a screen and is answered; any other action returns false, which Cordova
	 * answers as an invalid action.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) {

		if (action.equals("openCache")) {
			
try {
	
	
	// The "package:" URI makes the screen show this app's details.
	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	Uri uri = Uri.parse("package:" + AppConstants.packageName);
	intent.setData(uri);
	cordova.getActivity().startActivity(intent);
} catch (ActivityNotFoundException e) {
	// Fall back to the general application list.
	Intent toSettings = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	cordova.getActivity().startActivity(toSettings);
}
			callbackContext.success();
			return true;
		}
		return false;
	}
}
