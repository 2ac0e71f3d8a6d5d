/*
 * Turns incoming Firebase data messages into stored update records and system notifications.
 * onMessageReceived parses the message data to JSON, and processNotification unwraps the inner
 * "info" object. It then rewrites and filters its fields, which also fills the shared extraKeys
 * field, may store the filtered record, and builds the notification payload. An ImageLoadTask
 * fetches the thumbnail off the main thread, sets largeIcon and calls showNotification, which
 * picks the title and style and posts only when a user account is stored. Order matters:
 * filterNotificationFields must run before buildNotificationData, and largeIcon must be set before
 * showNotification reads it.
 */
package com.dravalor.scaffolder.plugin;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.brisaria.ITCloyalty.app.ApplicateProject;
import com.brisaria.ITCloyalty.app.GCMPlugin;
import com.brisaria.ITCloyalty.app.R;
import com.brisaria.ITCloyalty.app.AppConstants;
import com.brisaria.ITCloyalty.app.AppConfig;
import com.brisaria.ITCloyalty.db.Database;
import com.brisaria.ITCloyalty.db.SQLiteHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService{
	
	private static Logger logger = LoggerFactory.getLogger(MyFirebaseMessagingService.class);
	/**
	 * Static and incremented after each posted notification, so every notification gets a new id
	 * instead of replacing the previous one.
	 */
	private static int notificationId = 0;
	/**
	 * Written by ImageLoadTask.onPostExecute just before showNotification reads it; null means the
	 * plain or big-text style is used.
	 */
	private Bitmap largeIcon = null;
	/**
	 * Filled by filterNotificationFields and read by buildNotificationData. Each message starts it
	 * anew, so it holds that message's keys only.
	 */
	private JSONObject extraKeys = new JSONObject();

	/**
	 * The id "my_channel_01" must match channel_01_id in showNotification, or notifications on
	 * Android O and later go to a channel that was never created.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(Context context) {

	    // Create a NotificationChannel
	    NotificationChannel notificationChannel = new NotificationChannel("my_channel_01",
	            "MyApp events", NotificationManager.IMPORTANCE_HIGH);

	    notificationChannel.setDescription("MyApp event controls");
	    notificationChannel.setShowBadge(false);
	    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	    NotificationManager manager = context.getSystemService(NotificationManager.class);
	    manager.createNotificationChannel(notificationChannel);
	}

	private void showNotification(JSONObject jObj){

		String title = "";

		Context context = getBaseContext();
		// Normal notification
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);


		try {
			JSONObject config = AppConfig.getConfig();
			// True only when the config has PUSHUP_NOTIFICATION_TITLE_KEY and its value is not the
			// empty string.
			boolean isNotificationTitleKeyAvailable = (!(config.has( "PUSHUP_NOTIFICATION_TITLE_KEY" ) && !config.get("PUSHUP_NOTIFICATION_TITLE_KEY").equals("")) )?false:true ;
			// An absent key gives "", so the app name below is the title.
			String notificationTitleKey = config.optString("PUSHUP_NOTIFICATION_TITLE_KEY");
			ArrayList<String> ignoreValList = new ArrayList<String>();

			ignoreValList.add("null");
			ignoreValList.add(null);
			ignoreValList.add("");

			// The app name is the title when the config is empty or the category is SmartTrigger,
			// whatever the title key says.
			if (!(config != null && config instanceof JSONObject && config.length() > 0 ) || jObj.optString("category").equals("SmartTrigger") ){
				title = context.getString(R.string.app_name); // App Name
			}else{
				// Uses the message's value under the configured key, unless the key is unavailable
				// or the value is "" or "null". For example, with key "userName" and a userName of
				// "null", the app name is used.
				title = !(isNotificationTitleKeyAvailable && !ignoreValList.contains(jObj.optString(notificationTitleKey))) ? context.getString(R.string.app_name): jObj.optString(notificationTitleKey); // App Name
			}

			Intent intent = new Intent(context, ApplicateProject.class);
			intent.removeExtra("sender");
			intent.removeExtra("message");
			// get throws JSONException when "sender" is missing, which ends this method before
			// anything is posted.
			intent.putExtra("sender", jObj.get("sender").toString());
			intent.putExtra("message", jObj.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The time-based request code gives each notification its own PendingIntent in most
			// cases; FLAG_CANCEL_CURRENT replaces one that already has the same code.
			PendingIntent contentIntent = PendingIntent.getActivity(context,(int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder mBuilder = null;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				Bitmap bIcon = Bitmap.createScaledBitmap( BitmapFactory.decodeResource(getResources(),R.drawable.icon), (int)getResources().getDimension(android.R.dimen.notification_large_icon_height),(int)getResources().getDimension(android.R.dimen.notification_large_icon_width), false);
				String channel_01_id = "my_channel_01";
				// On Android O and later the channel is created only the first time, when the
				// manager does not have it yet.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel_01_id) == null){
					// Channel doesn't exist
					this.createNotificationChannel(this);
				}

				mBuilder = new NotificationCompat.Builder(context, channel_01_id);
				mBuilder.setLargeIcon(bIcon);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setContentTitle(title);
				mBuilder.setContentText(jObj.get("payload").toString());
				mBuilder.setContentIntent(contentIntent);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					mBuilder.setChannelId(channel_01_id);
				}
			}else{
				// Builds without a channel and uses priority instead, since this path runs below
				// Lollipop.
				mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setContentTitle(title);
				mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
				mBuilder.setContentText(jObj.get("payload").toString());
				mBuilder.setContentIntent(contentIntent);
			}

			// opt returns null for an absent blobKey, which the null entry matches, so a missing,
			// empty or "null" blobKey gives the big-text style. A payload over
			// WEBVIEW_MAX_CHAR_LIMIT also gives it.
			if(ignoreValList.contains(jObj.opt("blobKey")) || ( jObj.has("payload") && jObj.getString("payload").length() > AppConstants.WEBVIEW_MAX_CHAR_LIMIT )){
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(jObj.get("payload").toString());
				mBuilder.setStyle(bigTextStyle);
			}else if (jObj.has("blobKey") && (jObj.getString("blobKey").contains(".png") || jObj.getString("blobKey").contains(".jpg") || jObj.getString("blobKey").contains(".jpeg")) && largeIcon != null){
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
				bigPictureStyle.bigPicture(largeIcon);
				bigPictureStyle.setBigContentTitle(title);
				bigPictureStyle.setSummaryText(jObj.get("payload").toString());
				mBuilder.setStyle(bigPictureStyle);	
			}
				
			mBuilder.setAutoCancel(true);
			mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			mBuilder.setVibrate(new long[]{0, 100, 200, 300});
			mBuilder.setColor(Color.GRAY);

			// Only notify when a user account is stored
			if(!Database.executeRawQuery("Select value from application_data where property='userAccountId'").toString().equals("[]"))	nm.notify(notificationId++, mBuilder.build());

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	private JSONObject filterNotificationFields(JSONObject infoJson) throws JSONException{
		int keys_count = infoJson.names().length();
		// Only keys from postProcessKeys that infoJson contains are copied, so the result holds at
		// most 14 entries.
		JSONObject filteredObj = new JSONObject(); // keep only the 14 keys below for the stored record
		// Reset here so extraKeys never carries keys from an earlier message.
		extraKeys = new JSONObject();

		// Mutates infoJson in place; buildNotificationData later reads recipi from it. An absent
		// recipient or userName becomes "".
		infoJson.put("recipi", infoJson.optString("recipient")); // keep the original recipient under recipi
		infoJson.put("recipient", infoJson.optString("userName")); // recipient now carries the user name
		String[] postProcessKeys = new String[] {"description","userName","subcategory","notificationNumber","recipient","blobKey","category","fileName","thumbFileName","thumbBlobKey","sourceFileSize","contactNo","email","creationDateStr"};

		for(String key : postProcessKeys){
			if (infoJson.has(key)) filteredObj.put( key, infoJson.get(key));
		}

		String negotiableKeys = AppConfig.getValue("Notification_NegotiableKeys");

		for(int i=0;i<keys_count;i++){ // Collect the remaining keys, except negotiable ones, as extra keys
			String key = infoJson.names().getString(i);
			if(!filteredObj.has(key)) {
				// indexOf is substring matching on the whole setting. With
				// "feature,otherTypeNotify", both "feature" and "other" are excluded.
				if(negotiableKeys.indexOf(key) == -1 ){
					extraKeys.put(key , infoJson.optString(key,""));
				}
			}
		}

		return filteredObj;
	}

	/*
	*This method is to convert message to json object.
	 */
	private JSONObject toJsonData(RemoteMessage message){
		Map<String, String> data = message.getData();
		// Every data value in the Firebase message is a string, so each field in the result is a
		// string.
		return new JSONObject(data);
	}

	private JSONObject unwrapInfo(JSONObject json) throws JSONException{
		// When "info" is absent, the whole object is re-parsed. Either way the caller gets a new
		// object, so mutations by filterNotificationFields never reach fcmData.
		String info = json.optString("info",json.toString());

		return new JSONObject(info);
	}


	/**
	 * args[0] is the image URL (may be null), args[1] the message JSON. The image loads in the
	 * background, and the notification is posted in onPostExecute. largeIcon is this message's
	 * image, or null when this load is skipped or fails.
	 */
	private class ImageLoadTask extends AsyncTask<String, String, String> {
		/**
		 * Held per task and copied to largeIcon on the main thread; it stays null when the URL is
		 * rejected or loading fails.
		 */
		private Bitmap picture = null;
	   
		// Loads the thumbnail, then shows the notification.
		@Override
		protected String doInBackground(String... args){
				try{
					if (isValidImageUrl(args[0])){
						logger.info("<<<<<<<<<<<=================================>>>>>>>>>>>>>>");
						// Picasso's get is a blocking load, which is why it runs in
						// doInBackground.
						picture = Picasso.with(getApplicationContext()).load(args[0]).get();
					}
				}catch(IOException e){
					logger.error("Exception : ",e);
				}
				return args[1]; // args[1] is fcmData.
			
		}
		   
		@Override
		protected void onPostExecute(String fcmData){
			try{
				JSONObject jObj = new JSONObject(fcmData);
				// onPostExecute runs on the main thread, so this assignment and the read in
				// showNotification happen back to back for this message.
				largeIcon = picture;
				showNotification(jObj);
			}catch(JSONException e){
				logger.error("Exception : ",e);
			}
		}
	}

	/**
	 * True only when the URL contains the default-image host (setting DEFAULT_NO_IMAGE_URL) or the
	 * files host (setting FILES_HOST), and not
	 * "DefaultNoImage". Null gives false. This is substring matching, not host parsing.
	 */
	public static boolean isValidImageUrl (String bThumbUrl ) {

		boolean validimgAWS = false;
		try {
			if (bThumbUrl != null) {
				// A malformed DEFAULT_NO_IMAGE_URL throws, and the catch leaves the result false.
				String defaultNoImageDomain = new URL(AppConfig.getValue("DEFAULT_NO_IMAGE_URL")).getHost();
				if (bThumbUrl.contains(defaultNoImageDomain) || bThumbUrl.contains(AppConfig.getValue("FILES_HOST"))) validimgAWS = true;
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		// validimgAWS can only be true when bThumbUrl is non-null, so contains is reached only for
		// a real string.
		if (validimgAWS){
			if (bThumbUrl.contains("DefaultNoImage")) validimgAWS = false;
		}
		return  validimgAWS;
	}
	
	private void initDatabase(){
		// Creates the helper lazily, once per process, from the application context.
		if (Database.dbHelper == null ) {
			Database.dbHelper = new SQLiteHelper(getApplication().getBaseContext());
		}
	}

	private void processNotification(JSONObject fcmData) throws JSONException{

			AppConstants.latestUpdateRequired = true;
			JSONObject infoJson = unwrapInfo(fcmData);
			JSONObject notificationData;
			JSONObject filteredNotification =null;
			String title = "";

			// Only the string "true" matches; a JSON boolean true is not equal to it, so no record
			// is stored.
			if(infoJson.has("isInsert") && infoJson.get("isInsert").equals("true")){
				
				initDatabase();
				filteredNotification = filterNotificationFields(infoJson);
				storeLatestUpdate(filteredNotification);
			}else{
				// Still called when nothing is stored, because it fills extraKeys and sets recipi,
				// which buildNotificationData reads next.
				filteredNotification = filterNotificationFields(infoJson);
			}

			notificationData = buildNotificationData( infoJson );

			logger.info("storeDataAndMakeNotification notificationData===>"+notificationData.toString());
			
			// userName and category come from the outer fcmData, not infoJson. getString throws
			// JSONException when either is absent, which ends processing before any notification.
			title = fcmData.getString("userName");
			String message = notificationData.toString();
			String category = fcmData.getString("category");

			if (title != null && message != null && category !=null && !title.isEmpty() && !message.isEmpty() && !category.isEmpty()) {
				JSONObject messageJson = GCMPlugin.buildMessage(title, message, category);
				messageJson.put("type", "notification");
				// The image URL is messageJson's blobKey, or null when absent. The whole
				// messageJson travels as text and becomes the jObj that showNotification reads.
				new MyFirebaseMessagingService.ImageLoadTask().execute(messageJson.optString("blobKey",null), messageJson.toString());
			}
	}

	private void storeLatestUpdate(JSONObject data){
		// Database.insert takes an array of rows, so the single record is wrapped in one.
		JSONArray json_data = new JSONArray();
		json_data.put(data);
		Database.insert("latestUpdate", json_data);
	}

	private void handleFirestoreUpdate(JSONObject firestoreData){
		throw new UnsupportedOperationException("Firestore support has been removed");
	}

	/**
	 * Reads recipi and extraKeys, so filterNotificationFields must run first. otherTypeNotify is
	 * moved out of infoJson rather than copied. Absent opt values are put as null, and org.json
	 * then leaves those keys out. payload falls back from description to payload to "", and sender
	 * from userName to sender to "".
	 */
	public JSONObject buildNotificationData(JSONObject infoJson) throws JSONException{

		JSONObject notificationData = new JSONObject();

		if(infoJson.has("otherTypeNotify")) {
			notificationData.put("otherTypeNotify", infoJson.get("otherTypeNotify"));
			infoJson.remove("otherTypeNotify");
		}

		notificationData.put("payload", infoJson.optString("description",infoJson.optString("payload","")));
		notificationData.put("sender", infoJson.optString("userName",infoJson.optString("sender","")));
		notificationData.put("subcategory", infoJson.opt("subcategory"));
		notificationData.put("blobKey", infoJson.optString("blobKey",""));
		notificationData.put("feature", infoJson.opt("feature"));
		notificationData.put("notificationNumber", infoJson.opt("notificationNumber"));
		notificationData.put("recipi", infoJson.opt("recipi"));
		notificationData.put("category", infoJson.opt("category"));

		notificationData.put("otherKeys", extraKeys.length() > 0? extraKeys.toString():"" );
		return notificationData;
	}

	
	@Override
	public void onMessageReceived( RemoteMessage message ){
		JSONObject data;
	    
		if (message == null) {
	        return;
	    }
		try {
			data = toJsonData(message);
			// unwrap a nested message payload
			if (data.has("message")){
				// The "message" value is JSON text, and its parsed object replaces the outer data
				// completely.
				data = new JSONObject(data.get("message").toString());
			}
			if( data.optString( "category", "" ).equals( "delta" ) ){
				handleFirestoreUpdate(data);
			}else {
				  processNotification(data);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			System.out.println("notification error===>" + ex.getMessage());
		}
		   
	}
}
