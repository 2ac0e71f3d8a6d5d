/*
 * Acts as the main Cordova activity: onCreate stops startup on a rooted device or on a signature
 * hash that differs from the configured one, then picks the start URL, loads it and brings up
 * permissions, background services, local tables, a location-settings check and push registration.
 * Request code 124 (dangerous permissions) and 100 (re-requests) both return to
 * onRequestPermissionsResult, which starts the location and download services once their
 * permissions are granted. Request code 1001 ties the GPS dialog from enableLocation to
 * onActivityResult. A GoogleApiClient built in onCreate drives onConnected, which shares the
 * settingsResult field with its own callback. Static fields expose the latest activity and the
 * application context to other code.
 */
package com.brisaria.ITCloyalty.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.brisaria.ITCloyalty.db.Database;
import com.brisaria.ITCloyalty.db.SQLiteTableSchema;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateProject extends CordovaActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Starts from the ENTRY_PAGE config value; onCreate replaces it with the URL it actually
	 * loads.
	 */
	public static String entryPage = AppConfig.getValue("ENTRY_PAGE");
	protected static ApplicateProject instance = null;
	/**
	 * While true, onCreate starts the services at once and never calls
	 * requestDangerousPermissions, and strict-mode permission results go to PermissionHelper
	 * instead of showPermissionDialog.
	 */
	public static boolean skipPermissionCheck = true;
	String senderId;
	private LocationRequest locationRequest = null;
	private GoogleApiClient apiClient = null;
	private LocationSettingsRequest.Builder settingsBuilder = null;
	/**
	 * Non-null only while a settings check started in onConnected is waiting for its callback.
	 */
	private PendingResult<LocationSettingsResult> settingsResult = null;
	/**
	 * Records the user's answer to the GPS dialog in onActivityResult.
	 */
	private final Tracker tracker = new Tracker();

	//for checking app signature and rooted device
	static {
		AppConfig.getValue("APP_SIGNATURE");
	}
	private SignatureHasher signatureHasher=new SignatureHasher();
	private RootDetection rootDetector=new RootDetection();
	boolean rooted;
	String signatureHash=null;
	/**
	 * Set once in onCreate; stays at its false default if checkSignature throws.
	 */
	boolean signatureValid;
	private AppInitializer initializer=new AppInitializer();

	//class variable declaration
	private static Logger logger = LoggerFactory.getLogger(ApplicateProject.class);
	private GcmRegistrar registration;
	/**
	 * Null until onCreate runs; getAppContext returns it as is.
	 */
	static Context appContextStatic;

	//method to get dangerous permissions from the manifest file
	public static List <PermissionInfo> getDangerousPermissions (Context context) throws NameNotFoundException{
		List <PermissionInfo> list= new ArrayList<PermissionInfo>();
		PackageManager packageManager=context.getPackageManager();
		PackageInfo packageInfo=packageManager.getPackageInfo(context.getPackageName(),PackageManager.GET_PERMISSIONS);
		String[] requestedPermissions=packageInfo.requestedPermissions;
		// Null when the manifest requests no permissions, and the list then comes back empty.
		if(requestedPermissions!=null){
			for(String requestedPermission: requestedPermissions) {
				try {
					PermissionInfo pInfo= packageManager.getPermissionInfo(requestedPermission, 0);
					// Masking with PROTECTION_MASK_BASE drops the flag bits, so only the base
					// protection level is compared.
					int permissionType=pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
					if(permissionType == PermissionInfo.PROTECTION_DANGEROUS){
						list.add(pInfo);
					}
				} catch (NameNotFoundException e) {
					// A permission unknown on this device is logged and skipped; the remaining
					// ones are still checked.
					logger.error("NameNotFoundException : ",e);
				}
			}
		}
		return list;
	}

	
	
	public static Context getAppContext() {
		return appContextStatic;
	}
	public static ApplicateProject getInstance() {
		return instance;
		}

	private void requestDangerousPermissions(Context context){
		String perms[]=null;
		try {
			int idx=0;
			List<PermissionInfo> plist= getDangerousPermissions(context);
			perms=new String[plist.size()];
			for(PermissionInfo pinfo:plist){
				perms[idx++]=pinfo.name;
			}

			// No request is made when there are no dangerous permissions; otherwise the answer
			// arrives in onRequestPermissionsResult with request code 124.
			if(perms.length>0){
				androidx.core.app.ActivityCompat.requestPermissions(this, perms, 124);
			}
		} catch (NameNotFoundException e) {
			logger.error("Exception :",e);
		}
	}



	public static void storePackageName(Context context) {
		SharedPreferences settings = context.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
		String packageName = settings.getString("PACKAGE_NAME", null);

		// Only the first call writes, so a stored name is never overwritten; commit writes
		// synchronously.
		if( packageName == null ) {
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putString("PACKAGE_NAME", context.getPackageName());
			prefEditor.commit();
		}
	}


	//method to enable GPS
	public void enableLocation(Activity activity) {
		try {

			// Builds a fresh request on each call and leaves the locationRequest field used by
			// onConnected untouched.
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest);

			builder.setAlwaysShow(true);

			SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
			Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(builder.build());

			settingsTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
				@Override
				public void onComplete(Task<LocationSettingsResponse> task) {
					try {
						// getResult rethrows a failed check as ApiException; on success it returns
						// and nothing more happens.
						task.getResult(ApiException.class);
					} catch (ApiException exception) {
						switch (exception.getStatusCode()) {
							// Only RESOLUTION_REQUIRED is handled: the system dialog opens and its
							// answer comes back to onActivityResult with request code 1001; other
							// status codes are dropped.
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
								try {
									ResolvableApiException resolvable = (ResolvableApiException) exception;
									resolvable.startResolutionForResult(activity,
											1001);
								} catch (Exception e) {
									logger.error("Exception in Enable GPS ResolvableApi:", e);

								}
						}
					}
				}
			});

		}
		catch (Exception e) {
			logger.error("Exception in Enable GPS LocationSettingsRequest:", e);
		}
	}




	public void showPermissionDialog(String[] permissions){
		List<String> permissionList = new ArrayList<>();
		boolean show=false;
		boolean perMissionNotEnabled=false;

		// Null entries and the literal "Location" are skipped.
		for (int index = 0; index < permissions.length; index++) {
			if (permissions[index] == null
					|| permissions[index].equalsIgnoreCase("Location")) {
				continue;
			}
			// A true rationale means the user denied earlier without blocking further prompts, so
			// the permission is collected for a new request.
			if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
				show=true;
				permissionList.add(permissions[index]);
			}else{
				// Otherwise a permission still not granted counts as blocked, and only the
				// settings hint is shown for it.
				if (this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
					perMissionNotEnabled=true;
				}
			}
		}

		if(show){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(false);
			dialog.setTitle("Need Permission");
			dialog.setMessage("This app will not work properly if these permissions are not provided. Kindly grant them.");

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Code 100 returns to onRequestPermissionsResult, which in strict mode with
					// skipPermissionCheck false calls this method again, so the prompt repeats
					// until each permission is granted or blocked.
					androidx.core.app.ActivityCompat.requestPermissions(ApplicateProject.this,permissionList.toArray(new String[permissionList.size()]), 100);
				}});

			dialog.show();
		}
		// Both dialogs can appear in one call when some permissions can be asked again and others
		// are blocked.
		if(perMissionNotEnabled){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(false);
			dialog.setTitle("Permissions Not Granted");
			dialog.setMessage("Some permissions are not granted.App may not work properly."+
					"You can enable them by going to your Settings>Installed App>'App Name'>Permissions");

			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}});
			dialog.show();
		}
	}


	public void createTables(final Activity act) {
		new Database(act.getApplication().getBaseContext());
		// Each key maps to an object holding query, indexReq, indexName, tableName and indexCols.
		JSONObject tablesSchema = new SQLiteTableSchema().tableSchema();
		Iterator<String> iter = tablesSchema.keys();
		while (iter.hasNext()) {
			String tableKey = iter.next();
			try {
				JSONObject tableSchema = tablesSchema.getJSONObject(tableKey);
				// indexReq goes through Boolean.parseBoolean, so only "true" in any letter case
				// turns index creation on.
				Database.createNewTables(tableSchema.get("query").toString(),
						Boolean.parseBoolean(tableSchema.get("indexReq")
								.toString()),
						tableSchema.get("indexName").toString(), tableSchema
						.get("tableName").toString(), tableSchema
						.get("indexCols").toString());
				if (tableSchema.get("tableName").toString()
						.equalsIgnoreCase("latestUpdate")) {
					// An empty latestUpdate table clears the latestUpdateRequired flag.
					if (Database.getCount("latestUpdate", "") == 0) {
						AppConstants.latestUpdateRequired = false;
					}
				}

			} catch (JSONException e) {
				// A table whose entry lacks one of those keys is logged and skipped; the loop
				// moves on to the next table.
				e.printStackTrace();
				logger.error("Exception : ",e);
			}
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which yields false.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	//strict permission check enable
	public boolean isStrictPermissionEnabled() {

		boolean result = false;
		try {

			// A missing key makes toString run on null; the exception is caught below and gives
			// false, as does any value other than "true" in any letter case.
			String strictPermission = AppConfig.getAll().get("StrictPermissionsRequire").toString();

			if (strictPermission.equalsIgnoreCase("")) {
				result = false;

			} else if (strictPermission.equalsIgnoreCase("true")) {
				result = true;

			} else if (strictPermission.equalsIgnoreCase("false")) {
				result = false;
			}

		} catch (Exception e) {
			logger.error("Exception in isStrictPermissionEnable :"
					+ e.getMessage());
			result = false;
		}
		return result;
	}

	public boolean checkSignature(Context context) throws NameNotFoundException, NoSuchAlgorithmException{
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
		boolean isValidSignature=true;
		// Each signature's verdict replaces the previous one, so with several signers only the
		// last decides; an empty array leaves true.
		for (Signature s : info.signatures) {
			signatureHash = SignatureHasher.hash(s.toByteArray());
			// Newlines are stripped from the hash, and the comparison ignores letter case.
			signatureHash = signatureHash.replace("\n", "");
			isValidSignature= SignatureHasher.APP_SIGNATURE.equalsIgnoreCase(signatureHash.toString()) ;
		}
		return isValidSignature;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//for enable gps
		try{
			// A cancelled dialog may come back without an intent.
			if(data != null) LocationSettingsStates.fromIntent(data);
			// 1001 matches the resolution request in enableLocation; result codes other than OK
			// and CANCELED are not tracked.
			if(requestCode == 1001){
				switch (resultCode) {
					case Activity.RESULT_OK:
						tracker.trackEvent("GPSEnable", "ok", "GPSEnableAction");
						break;
					case Activity.RESULT_CANCELED:
						tracker.trackEvent("GPSEnable", "cancel", "GPSEnableAction");
						break;
				}
			}}
		catch(Exception e1){
			logger.error("Exception in Enable GPS alert activity :",e1);
		}
	}




	/**
	 * The settings check is built when none is pending. Its result is used once, so a reconnect
	 * builds a new check.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		try {
			if(settingsResult == null)
			{
				locationRequest = LocationRequest.create();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
				settingsBuilder.setAlwaysShow(true);
				settingsResult = LocationServices.SettingsApi.checkLocationSettings(apiClient,settingsBuilder.build());
			}

			settingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult result) {
					settingsResult = null;
					// Only SETTINGS_CHANGE_UNAVAILABLE produces a toast; every other status,
					// including one that needs resolution, is left alone.
					switch(result.getStatus().getStatusCode()) {
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							Toast.makeText(ApplicateProject.this,
									"Location is disabled",
									Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
					}
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {

			// Runs first because cordovaInterface and loadUrl below rely on the Cordova setup it
			// performs.
			super.onCreate(savedInstanceState);
			storePackageName(this);

			appContextStatic = getApplicationContext();
			rooted = rootDetector.isRooted();

			// The throw is caught by the catch at the end of this method and logged, so the
			// activity stays open but nothing after this point runs: no page load, services,
			// tables or registration.
			if(rooted){
				throw new RuntimeException("Rooted Device");
			}

			initializer.initialize(appContextStatic);
			try {
				// If checkSignature throws, signatureValid keeps its false default, which stops
				// startup below whenever an expected hash is configured.
				signatureValid = this.checkSignature(appContextStatic);
			} catch (NameNotFoundException e2) {
				e2.printStackTrace();
			} catch (NoSuchAlgorithmException e2) {
				e2.printStackTrace();
			}
			// A build signed with another key stops the start like a rooted device does. With no
			// expected hash set (APP_SIGNATURE empty) there is nothing to compare against.
			if(!signatureValid && !SignatureHasher.APP_SIGNATURE.isEmpty()){
				throw new RuntimeException("Invalid Signature");
			}
			// The latest activity created is the shared instance.
			instance = this;
			senderId = AppConstants.gcmSenderId;

			// Startup uses DEFAULT_URL unless the launching intent carries a "message" extra that
			// MessageUrlResolver maps to a URL; a null result keeps the default.
			String entryPageNew = AppConstants.DEFAULT_URL;
		   Intent intent= cordovaInterface.getActivity().getIntent();
		   if(intent!=null && intent.getExtras()!=null) {
			   String PAYLOAD_MESSAGE= (String)cordovaInterface.getActivity().getIntent().getExtras().get("message");
			   if (PAYLOAD_MESSAGE!=null) {
				   String entryPageUrl = new MessageUrlResolver().resolve(PAYLOAD_MESSAGE);
				   if(entryPageUrl!=null){
					   entryPageNew=entryPageUrl;
				   }
			   }
		   }

			entryPage=entryPageNew;

			super.loadUrl(entryPageNew);
			// On API 23 or later with skipPermissionCheck false, the services wait for the
			// permission answer in onRequestPermissionsResult; otherwise they all start now,
			// LocationService only when LOCATION_SERVICE_ENABLED is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !skipPermissionCheck) {
				requestDangerousPermissions(this);
			} else {
				startService(new Intent(ApplicateProject.this, DownloadService.class));
				startService(new Intent(ApplicateProject.this, NewLocationService.class));
				if(AppConstants.LOCATION_SERVICE_ENABLED){
					startService(new Intent(ApplicateProject.this, LocationService.class));
				}
			}
			createTables(this);
			// An existing client is reused; onDestroy disconnects it, and a successful connection
			// reaches onConnected.
			if(apiClient==null)
			{
				apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
						.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
						.build();
			}
			apiClient.connect();

			try {
				// APP_VERSION takes the manifest versionName; a failed lookup leaves it unchanged.
				CommonUtilities.APP_VERSION = ApplicateProject.this.getPackageManager().getPackageInfo(ApplicateProject.this.getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			registration=new GcmRegistrar(ApplicateProject.this, senderId);
			registration.register(new GcmRegistrar.RegistrationCallback() {
				@Override
				public void onRegistered(String regId, boolean isNewRegistration) {
					logger.info("GCM Registration Successfully Done.. "
							+ regId + " and isNewRegistration "
							+ isNewRegistration);
					// The id reaches the server only when it is non-empty and a network is up;
					// nothing here retries otherwise.
					if (!regId.isEmpty()) {
						if (isNetworkAvailable()) {
							ServerUtilities.runAsync(regId);
						}
					}

				}
			});

			//fetchGPSdata receiver
				androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(LocationServiceRestarterBroadcaster.receiver, new IntentFilter("FETCHLOCATION_OREO"));

			// Runs last, after the tables are created and the services are started.
			new StartupTask().start(this);

		} catch (Exception e1) {
			logger.error("Application Error", e1);
		}
	}



	@Override
	public void onDestroy() {
		// onCreate connected the client.
		if (apiClient != null) apiClient.disconnect();
		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// With skipPermissionCheck false the answer goes to showPermissionDialog, otherwise to
		// PermissionHelper; requestCode > 0 holds for both codes used here, 100 and 124.
		if (isStrictPermissionEnabled()) {

			if (requestCode > 0) {
				if (!skipPermissionCheck) {
					showPermissionDialog(permissions);
				} else {
					PermissionHelper permissionHelper = PermissionHelper.getInstance();
					permissionHelper.handlePermissions(permissions);
				}
			}
		}



		// Runs whether or not strict mode is on; each granted permission starts its service, and
		// starting a running service again just delivers another start command.
		int LocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (LocationPermission == PackageManager.PERMISSION_GRANTED) {

			startService(new Intent(getAppContext(),NewLocationService.class));
			if(AppConstants.LOCATION_SERVICE_ENABLED){
				startService(new Intent(getAppContext(),LocationService.class));
			}
		}

		// Check for storage access
		int DownloadPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (DownloadPermission == PackageManager.PERMISSION_GRANTED) {
			startService(new Intent(getAppContext(),DownloadService.class));
		}


		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


}
