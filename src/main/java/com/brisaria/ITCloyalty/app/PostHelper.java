/*
 * Uploads the local images referenced by a queued job's JSON data, then sends the job to its
 * target URL and reports the outcome through status requests. processDataInventoryModel drives the
 * flow. checkAndUploadBlobKey finds image paths with the recursive getImageAndPutblob overloads,
 * and createBlobKey uploads them in one multipart request. The returned URIs are written back as
 * blobKey fields and saved to the AppsJobs table. commonJavaPost then sends the data, and its
 * reqID/status/reason result drives the status, reason and attempts updates. Each run ends by
 * clearing the job's isEngaged flag, and both HTTP calls send CommonUtilities.loginToken as
 * Authorization.
 */
package com.brisaria.ITCloyalty.app;

import com.brisaria.ITCloyalty.db.Database;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostHelper {

	/**
	 * Shared by the static methods and the postAsync thread to log failures by request id.
	 */
	static Logger log = LoggerFactory.getLogger(PostHelper.class);
	/**
	 * Uploads the images referenced in the model's data once and stores the
	 * data with the resulting blob keys.
	 *
	 * @param dim
	 * @throws Exception
	 */
	public static Boolean checkAndUploadBlobKey(DataInventoryXML.DataInventoryModel dim) throws Exception {
		// Uploads only when the job has not already been marked "Success" and flags image URIs, so
		// a retried job does not upload its images again.
		if (!(dim.getBlopUpload().equals("Success")) && dim.getImageURIAttribute().equals("true")) {
			JSONObject response=getImageAndPutblob(new JSONObject(dim.getData()));
				dim.setData(response.toString());
				dim.setBlopUpload("Success");
				JSONObject java_update = new JSONObject();
				java_update.put("blopUpload", "Success");
				java_update.put("data", response.toString());
				// Persists the rewritten data and the upload flag to the AppsJobs row for this
				// reqId, so later runs see the job as already uploaded.
				Database.update("AppsJobs", java_update, "reqId", dim.getReqid());
		}
		// Returns true whenever it returns; upload failures surface as exceptions instead.
		return true;
	}
	
	public static JSONObject commonJavaPost(DataInventoryXML.DataInventoryModel dim) throws JSONException {
	
		OutputStreamWriter wr = null;
		InputStream in = null;
		JSONObject formData = new JSONObject();
		String dataStr = dim.getData();
		String reqId = dim.getReqid();
		String postURL = dim.getTargetUrl();
		String requestMethod=dim.getUploadChoice();
		// Stays "Failed" unless the server answers 200 or 201; any exception on the way leaves it
		// unchanged.
		String status = "Failed";
		URL url;
		HttpURLConnection connection = null;
		try {
			//Create connection
			url = new URL(postURL);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput (true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type","application/json"); 
			connection.setRequestMethod(requestMethod);
	        connection.setRequestProperty("Authorization", CommonUtilities.loginToken);
			// With null data no body is written and the request goes out with headers only.
			if (dataStr != null) {
				wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(dataStr);
				wr.flush();
				wr.close();
			}
			int statuscode=connection.getResponseCode();
			if(statuscode==HttpURLConnection.HTTP_OK||statuscode==HttpURLConnection.HTTP_CREATED){
				in = new BufferedInputStream(connection.getInputStream());
				convertInputStreamToString(in);
				in.close();
				status="Submitted";
			}
		} 
		catch (Exception e) {
			e.getLocalizedMessage();
		}
		finally {
			// Runs on success and failure alike, so the connection is released before the result
			// object is built.
			if(connection != null) {
				connection.disconnect(); 
			}
		}
		// Holds exactly the three keys processDataInventoryModel reads; reason is always "N/A".
		formData.put("reqID", reqId);
		formData.put("status", status);
		formData.put("reason", "N/A");
		return formData;
	}
	
	/**
	 * Joins lines without separators, so "a\nb" becomes "ab"; on an IOException it returns
	 * whatever was read so far.
	 */
	private static String convertInputStreamToString(InputStream inputStream){
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		StringBuilder result = new StringBuilder();
		String line = "";
		try {
			while((line = bufferedReader.readLine()) != null)
			    result.append(line);
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}		
	/**
	 * Each value in json is a file path, and its key labels the upload. The result holds one URI
	 * per response element, or stays empty when there are no files or the status is not 200.
	 */
	public static JSONArray createBlobKey(JSONObject json){
		JSONArray blobUris = new JSONArray() ;	

		try {
	        JSONArray filePaths = new JSONArray() ;	
	        HttpClient httpClient = null;
	        org.apache.http.entity.mime.MultipartEntityBuilder multipart = org.apache.http.entity.mime.MultipartEntityBuilder.create();
	        multipart.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
			for(int i=0; i<json.names().length();i++){
				String propName=json.names().getString(i);
				String propValue=json.getString(propName);
				filePaths.put(propValue); 
				File fileBody = new File(json.getString(propName));
				// Every part is sent under the field "files" as image/png, named
				// key_USER_ID_basename, for example "photo_42_a.jpg" for key photo, user 42 and
				// file /x/a.jpg.
				multipart.addBinaryBody("files",fileBody, org.apache.http.entity.ContentType.create("image/png"), propName+"_"+CommonUtilities.USER_ID+"_"+fileBody.getName());			
			}
			if(filePaths.length()>0){
				httpClient = new DefaultHttpClient();
		        HttpEntity httpEntity = multipart.build();
		        org.apache.http.client.methods.RequestBuilder request = org.apache.http.client.methods.RequestBuilder.post();
		        request.setUri(AppConfig.getValue("IMAGE_UPLOAD_URL"));
		        request.setEntity(httpEntity);
		        request.setHeader("Authorization", CommonUtilities.loginToken);
		        request.addHeader("enctype", "multipart/form-data");
		        HttpResponse httpResponse = httpClient.execute(request.build());
		        if(httpResponse.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
		            String response = EntityUtils.toString(httpResponse.getEntity());
					JSONArray ja=new JSONArray(response);
					for(int k=0;k<ja.length();k++){
						JSONObject responseJson=ja.getJSONObject(k);
						// The body field holds JSON text, which is parsed again; only the first
						// feature's Uri is kept for each element.
						JSONObject bodyObj=new JSONObject(responseJson.get("body").toString());
						JSONArray features=bodyObj.getJSONArray("features");
						JSONObject blobKeyObj=features.getJSONObject(0);
						blobUris.put(blobKeyObj.get("Uri"));
					}
		        }
		        // Closes the client's connections only when a request was made.
		        httpClient.getConnectionManager().shutdown();
			}
			return blobUris;
		} catch (Exception e) {
			// Passes any checked exception on unchecked, so the signature declares none.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns the lowercased text after the last dot, for example "/a/B.PNG" gives "png". It
	 * returns "" for null, empty or dotless paths, and when the last dot falls in a directory name
	 * such as "/a.b/c".
	 */
	public static String getExtension(final String filePath) {
	    if (filePath == null || filePath.length() == 0) {
	        return "";
	    }
	
	    final int lastDot = filePath.lastIndexOf('.');
	    // Takes the later of the '/' and '\\' separators so both path styles work.
	    final int lastSep = filePath.lastIndexOf('/') > filePath.lastIndexOf('\\') ? filePath.lastIndexOf('/') : filePath.lastIndexOf('\\');
	
	    if (lastSep > lastDot) {
	        return "";
	    }
	
	    return (lastDot == -1) ? "" : filePath.substring(lastDot + 1).toLowerCase();
	}

	/**
	 * Rewrites jsonObject in place and returns it. Existing image files among its string values
	 * are uploaded together, and nested extendedAttributes are handled recursively.
	 */
	public static JSONObject getImageAndPutblob( JSONObject jsonObject) throws Exception
	{
		JSONObject imagePaths= new JSONObject();

		for(int i=0; i< jsonObject.length();i++){
			
			String propName=jsonObject.names().getString(i);
			String propValue=jsonObject.getString(propName);
			
			//Check for the extendedAttributes node
			
			if(propName.equals("extendedAttributes")){
				Object tmp = jsonObject.get(propName);
				// Nested arrays are changed in place, so their result needs no reassignment here.
				if(tmp instanceof JSONArray)
				{	
					getImageAndPutblob((JSONArray) tmp);
				}
				else if(tmp instanceof JSONObject)
				{
					JSONObject j = getImageAndPutblob((JSONObject) tmp);
					jsonObject.put(propName,j );
				}
			}
			else{
				String ext= getExtension(propValue);
				if((ext.equals("png"))||(ext.equals("jpg"))||(ext.equals("tif"))){
					if(propValue.contains("file://"))
						propValue=propValue.replace("file://", "");
					File fileCheck=new File(propValue); 
					// Paths whose files do not exist are left untouched and not uploaded.
					if(fileCheck.exists())
						imagePaths.put(propName,propValue);
				}
			}
		}
		if(imagePaths.length()>0){
			JSONArray blobKeys=createBlobKey(imagePaths);
			// URIs are matched to images by position, so a short response, such as the empty one
			// from a non-200 reply, aborts with an exception.
			if((imagePaths.length())==blobKeys.length()){
					// Three images yield keys blobKey, blobKey1 and blobKey2.
					for(int j=0;j<blobKeys.length();j++){
						if(j==0)
							jsonObject.put("blobKey",blobKeys.getString(j));
						else
							jsonObject.put("blobKey"+j,blobKeys.getString(j));
					}
			}
			else{
				throw new Exception("Blob missMatch");
			}
		}
		return jsonObject;
	}
	
	/**
	 * Replaces each nested array or object element with its processed form; other elements are
	 * left alone.
	 */
	public static JSONArray getImageAndPutblob(JSONArray extendedAttributes) throws Exception
	{
		for(int j=0; j<extendedAttributes.length(); j++)
		{
			Object obj = extendedAttributes.get(j);
			if(obj instanceof JSONArray)
			{
				JSONArray jobj = getImageAndPutblob((JSONArray) obj);
				extendedAttributes.put(j, jobj);
			}
			else if(obj instanceof JSONObject)
			{
				JSONObject jobj = getImageAndPutblob((JSONObject) obj);
				extendedAttributes.put(j, jobj);
			}
		}
		return extendedAttributes;
	}
	public static void processDataInventoryModel(DataInventoryXML.DataInventoryModel dim){
		JSONObject formData = new JSONObject();
		String nodeID="";
		try{
			try{
				// Set first so the logs and the final isEngaged release know the id even if the
				// later steps throw.
				nodeID=dim.getReqid();
				checkAndUploadBlobKey(dim);
				String categoryName = dim.getCategoryName();
				// ImageUpload jobs are not posted; formData stays empty, so the status, reason and
				// attempts block below is skipped for them.
				if(!categoryName.equals("ImageUpload")){
					formData=commonJavaPost(dim);
				}else{
					// Reports Submitted only when the image upload really succeeded.
					if(dim.getBlopUpload().equals("Success")){
						JSONObject statusUpdate=new JSONObject();
						statusUpdate.put("methodName", "updateStatusByID");
						statusUpdate.put("reqID", dim.getReqid());
						statusUpdate.put("status","Submitted");
						RequestSender.send(statusUpdate);
					}
				}
			}
			catch(Exception e){
				log.error("Exception while post "+nodeID);
			}
			finally{
				String reqID;
				String status;
				String reason;
				try{
					// Empty when posting was skipped or threw before commonJavaPost returned.
					if(formData!=null&&formData.length()>0){
						reqID=formData.get("reqID").toString();
						status=formData.get("status").toString();
						reason=formData.get("reason").toString();
						// Counts this run: a stored "2" becomes 3, and a missing value becomes 1.
						int attempts=0;
						if(dim.getAttempts()!=null)
							attempts=Integer.parseInt(dim.getAttempts())+1;
						else
							attempts=1;
						JSONObject statusUpdate=new JSONObject();
						statusUpdate.put("methodName", "updateStatusByID");
						statusUpdate.put("reqID", reqID);
						statusUpdate.put("status",status);
						RequestSender.send(statusUpdate);
						JSONObject reasonUpdate=new JSONObject();
						reasonUpdate.put("methodName", "updateReasonByID");
						reasonUpdate.put("reqID", reqID);
						reasonUpdate.put("reason", reason);
						RequestSender.send(reasonUpdate);		
						JSONObject object=new JSONObject();
						object.put("methodName", "changeAttributeValue");
						object.put("reqID", nodeID);
						object.put("attributeName", "attempts");
						object.put("attributeValue", attempts);
						RequestSender.send(object);
					}
				}
				catch(JSONException jex){
					log.error("Exception while updating status of immediate post node id: "+nodeID);
				}
			}
		}finally{
			// Runs even when posting or the status updates fail, so the job is always released
			// from being engaged.
			JSONObject object=new JSONObject();
			try {
				object.put("methodName", "changeAttributeValue");
				object.put("reqID", nodeID);
				object.put("attributeName", "isEngaged");
				object.put("attributeValue", "N");
			} catch (JSONException e) {
				log.error("Exception while releasing node from being engaged for id "+nodeID);
			}		
			RequestSender.send(object);
		}

	}
	/**
	 * Returns at once; the work runs on its own unjoined thread, and errors are only logged with
	 * the request id.
	 */
	public void postAsync(final DataInventoryXML.DataInventoryModel model){
		Thread postThread=new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					processDataInventoryModel(model);
				}catch(Exception e){
					log.error("Exception while immediate post "+model.getReqid());
				}
			}
		});
		postThread.start();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
