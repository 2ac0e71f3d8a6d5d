/*
 * Posts records as form-encoded data to a target URL, reads the outcome from the response's
 * Content-Type header, and uploads a record's image files as blobs. immediateSimplePost and
 * immediateMultiPartPost return a JSON result holding reqID, status, reason, blobUpload and
 * blobUrls. processDataInventoryModel instead reports outcomes as updateStatusByID-style JSON
 * messages sent through RequestSender. These three posts share the static token and deviceID: when
 * a reply's Content-Type carries a token marker, the token is stored, the body is rebuilt with it
 * and the request is sent again on a fresh connection. When interServerEnable is "true", the
 * request goes to interServerURL, with headers that name the original target.
 */
package com.brisaria.ITCloyalty.app;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.brisaria.ITCloyalty.app.DataInventoryXML.DataInventoryModel;
import com.brisaria.ITCloyalty.db.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so token and deviceID are process-wide. A token taken from one reply is
 * used by every later post, from any thread.
 */
public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 5;

	private static final int USERID_MAX_ATTEMPTS = 20;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	
	/**
	 * Set from a reply whose Content-Type contains "EncrytedToken~", as the text between the first
	 * '~' and the next ';'. For example, "text/html;EncrytedToken~abc;charset=UTF-8" gives "abc".
	 * While it is null, the "token" form field is left out of the body.
	 */
	public static String token;

	/**
	 * Sent as the deviceID form field by the record posts. If it is still null, StringBuilder
	 * writes the text "null" into the body.
	 */
	public static String deviceID;
	static Logger log = LoggerFactory.getLogger(ServerUtilities.class);

	/**
	 * Adds the relay headers: the item's clientLob, online and referenceId, the original target
	 * URL, the given status, and the current time in epoch milliseconds. It must run before
	 * getOutputStream, because headers can't be set once the request is on its way. It throws
	 * JSONException when any of the three item keys is missing.
	 */
	public static void appendMetaDataToInterServer(HttpURLConnection conn,
												   JSONObject item, String targetUrl, String status) throws JSONException {

		conn.setRequestProperty("lob", item.get("clientLob").toString());
		conn.setRequestProperty("online", item.get("online").toString());
		conn.setRequestProperty("referenceId",
				item.get("referenceId").toString());
		conn.setRequestProperty("targetUrl", targetUrl);
		conn.setRequestProperty("requestStatus", status);
		conn.setRequestProperty("requestTime", "" + System.currentTimeMillis());
	}

	/**
	 * Joins the entries as key=value pairs with '&' between them, in the HashMap's iteration
	 * order. Nothing is encoded here, so callers URL-encode the data value first. For example,
	 * {nodeTime=5, deviceID=d1} gives "nodeTime=5&deviceID=d1", or the same pairs in the other
	 * order.
	 */
	private static String buildRequestBody(Map<String, String> params) {
		String body = null;
		try{
			StringBuilder bodyBuilder = new StringBuilder();
			Iterator<Entry<String, String>> iterator = params.entrySet()
					.iterator();

			//constructs the POST body using the parameters
			while (iterator.hasNext()) {
				Entry<String, String> param = iterator.next();
				bodyBuilder.append(param.getKey()).append('=')
						.append(param.getValue());
				// The separator goes only between pairs, so the body never ends with '&'.
				if (iterator.hasNext()) {
					bodyBuilder.append('&');
				}
			}

			body = bodyBuilder.toString();
			// An empty map, or any exception, yields the text "null". Every caller checks for that
			// text and throws instead of posting.
			if(body.isEmpty()){
				body = "null";
			}
		}catch (Exception e) {
			body = "null";
		}finally{
			// Returning from finally discards any exception, so callers always receive a string.
			return body;
		}
		
		
	}

    /**
     * Returns the response stream of a GET on serverUrl, or null when anything throws. That
     * includes a malformed URL and an error status, because getInputStream throws IOException for
     * 4xx and 5xx replies. The connection is not disconnected here.
     */
    public static InputStream commonGET(String serverUrl) {
        URL url;
        InputStream inputStream = null;
        try {
            url = new URL(serverUrl);
            HttpURLConnection conn;
            // The cast to HttpsURLConnection throws ClassCastException if the https handler
            // returns another type. Apart from that, both branches are used through the same
            // HttpURLConnection calls.
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn =
                        (HttpsURLConnection) url.openConnection();

            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // a GET sends no body; with output on, the platform's connection would send a POST
            conn.setDoOutput(false);
            conn.setUseCaches(false);


            conn.setRequestMethod("GET");
            // the returned stream stays open for the caller
            return conn.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {

            DateUtils.closeQuietly(inputStream);
        }

    }

	/**
	 * Signs canonicalizedString with HMAC-SHA256. The key is the decrypted account key,
	 * Base64-decoded into raw bytes. The result is "SharedKey <account name>:<Base64 signature>".
	 * If any step throws, only "Error" is printed and null is returned, and putBlob passes that
	 * null on as its Authorization value.
	 */
	private static String createAuthorizationHeader(String canonicalizedString) {
		String signature;
		String authString = null;
		Encryptor encryption = new Encryptor();
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.decode(encryption.decrypt(CommonUtilities.Account_Key), Base64.NO_WRAP), "HmacSHA256"));
			// NO_WRAP keeps the Base64 signature on one line, with no newline inside the header
			// value.
			signature = new String(Base64.encode(mac.doFinal(canonicalizedString.getBytes("UTF-8")), Base64.NO_WRAP));

			// The account name here must be the same decrypted name that putBlob puts in the
			// signed resource path, or the signature won't match.
			authString = "SharedKey " + encryption.decrypt(CommonUtilities.Account_Name) + ":" + signature;
		} catch (Exception e) {
			System.out.println("Error");
		}
		return authString;
	}

    /**
     * Posts one record whose objects may carry image paths, and uploads the images once the server
     * accepts the record. It reads postReqID, details, targetUrl, postParametrName,
     * imageURIAttribute and categoryName from item; a missing key throws JSONException before
     * anything is sent. status ends as "submitted", "Failed", "Request in process" or, on an
     * inter-server exception, the item's postStatus. blobUpload is "true", "false" or "N/A".
     */
    public static JSONObject immediateMultiPartPost(JSONObject item) throws Exception {
		String reqID = item.get("postReqID").toString();
		JSONObject resJson = new JSONObject();
		Encryptor mEncryption = new Encryptor();
		try{
			String data = item.get("details").toString();
			
		    String targetUrl = item.get("targetUrl").toString();
		   
		    String postParametr = item.get("postParametrName").toString();
		   
		    String imageAttribute = item.get("imageURIAttribute").toString();
		    // Client time in epoch milliseconds, sent as the nodeTime form field.
		    String nodeTime = "" + new Date().getTime();
		    String categoryName = item.get("categoryName").toString();
		    JSONObject blobKey = new JSONObject();
		    // Scans the objects array. Each object with a non-empty image path adds one blobKey
		    // entry: file name maps to blob base URL + pendingUserId + "_" + name when the file
		    // exists, else "FILE_NOT_EXISTS_<index>" maps to "". For example, /sdcard/a.jpg with
		    // pendingUserId 42 gives "a.jpg" mapping to "<base>42_a.jpg". Files that share a name
		    // collapse into one key.
		    if(imageAttribute != null && imageAttribute != "null") {
				JSONObject object = new JSONObject(data);
				if (object.has("objects")) {
					JSONArray objects = object.getJSONArray("objects");
					for (int j = 0; j < objects.length(); j++) {
						// A bad object, or one lacking the attribute, is logged and skipped; the
						// rest of the objects are still scanned.
						try {
							String imagePath = objects.getJSONObject(j).get(imageAttribute).toString();
							if (imagePath != null && !imagePath.isEmpty()) {
								File imgFile = new File(imagePath);
								if (imgFile.exists()) {
									String blobCompleteKey = mEncryption.decrypt(CommonUtilities.Blob_Url) + DownloadService.pendingUserId + "_" + imgFile.getName();
									blobKey.put(imgFile.getName(), blobCompleteKey);
								} else {
									blobKey.put("FILE_NOT_EXISTS_" + j, "");
								}

							}
						}catch (Exception e) {
							log.error("Exception while creating blobkeys in immPost for id "+reqID);
						}
					}

				}
			}
			// Defaults that are returned when no image entry was built and nothing is posted.
			String blobUploadFlag = "N/A";
			String reason = "N/A";
			String status ="Failed";
		    // The record is posted only if at least one object produced a blobKey entry. Otherwise
		    // the result is Failed, and blobUrls is "N/A".
		    if(blobKey.length()>0) {
				String interServerURL = "";
				// With the relay on, the request goes to interServerURL. The original targetUrl is
				// kept in interServerURL for the targetUrl header.
				if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {
					interServerURL = targetUrl;
					targetUrl = item.get("interServerURL").toString();
				}
				// Create a new URL object
				URL url;
				try {
					url = new URL(targetUrl);
				} catch (MalformedURLException e) {
					throw new IllegalArgumentException("invalid url: " + targetUrl);
				}
				// Only the data value is URL-encoded. The other values go into the body as they
				// are, so an '&' or '=' inside them would split or merge fields.
				String encodedData = URLEncoder.encode(data, "UTF-8");
				// Create Params Map and add values
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put(postParametr, encodedData);
				requestParams.put("nodeTime", nodeTime);
				requestParams.put("BlobUploadUrls", blobKey.toString());
				requestParams.put("tokenUser", CommonUtilities.USER_ID);
				requestParams.put("deviceID", deviceID);
				requestParams.put("tokenPass", CommonUtilities.PASS_ID);
				// A null token is left out of the map, rather than being sent as the text "null".
				if (token != null)
					requestParams.put("token", token);

				// Build the request body
				String body = buildRequestBody(requestParams);

				// This throw is outside the inner try, so it leaves the method through the outer
				// rethrow, and the caller gets no result JSON.
				if (body.equals("null")) {
					throw new Exception();
				}
				//write POST data to request body
				byte[] requestBody = body.getBytes();
				HttpURLConnection conn = null;
				OutputStream out = null;
				try {

					if (url.getProtocol().toLowerCase().equals("https")) {
						conn =
								(HttpsURLConnection) url.openConnection();

					} else {
						conn = (HttpURLConnection) url.openConnection();
					}

					conn.setDoOutput(true);
					conn.setUseCaches(false);
					// Fixed-length streaming declares Content-Length up front, so exactly
					// requestBody.length bytes must be written.
					conn.setFixedLengthStreamingMode(requestBody.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					//here add custom http headers

					if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {

						appendMetaDataToInterServer(conn, item, interServerURL, "Pending");


					}


					// post the data
					out = conn.getOutputStream();
					out.write(requestBody);
					out.flush();
					// getContentType makes the connection read the response headers. The outcome
					// is taken only from this header; the response body is never read.
					String content_type = conn.getContentType();

					// An empty header skips all handling and leaves status as Failed. A null
					// header makes the indexOf below throw, and the catch turns that into Failed,
					// or into postStatus under the relay.
					if (!"".equals(content_type)) {
						// The first reply carries a new token: it is stored for later posts, the
						// body is rebuilt with it, and the record is posted again. Only the second
						// reply's status code and header then decide the outcome.
						if (content_type.indexOf("EncrytedToken~") != -1) {
							token = content_type.split("~")[1].split(";")[0];
							requestParams.put("token", token);
							body = buildRequestBody(requestParams);
							if (body.equals("null")) {
								throw new Exception();
							}
							//write POST data to request body
							requestBody = body.getBytes();
							// the first reply's stream and connection are released before the resend
							DateUtils.closeQuietly(out);
							conn.disconnect();
							if (url.getProtocol().toLowerCase().equals("https")) {
								conn =
										(HttpsURLConnection) url.openConnection();

							} else {
								conn = (HttpURLConnection) url.openConnection();
							}
							conn.setDoOutput(true);
							conn.setUseCaches(false);
							conn.setFixedLengthStreamingMode(requestBody.length);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
							//here add custom http headers

							if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {


								// On the resend, the requestStatus header carries the item's
								// status field instead of "Pending", and that field must exist.
								appendMetaDataToInterServer(conn, item, interServerURL, item.get("status").toString());

							}


							// post the data
							out = conn.getOutputStream();
							out.write(requestBody);
							out.flush();
							// A non-200 resend ends as Failed, without its header being read.
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								String firstContentType = content_type;
								content_type = conn.getContentType();
								// The date-mismatch reason applies only when the whole header
								// equals that text exactly.
								boolean isDateMisMatch = "Server-Client Date Mismatch".equals(content_type);
								if (isDateMisMatch) {
									reason = "Server-Client Date Mismatch";
									status = "Failed";
								} else {
									if (content_type.contains("NO_ACCESS")) {
										status = "Failed";
										reason = "NO_ACCESS";
									} else if ((AppConstants.customerName.equalsIgnoreCase("Relaxo")
											|| (AppConstants.customerName.equalsIgnoreCase("Britannia"))
											|| (AppConstants.customerName.equalsIgnoreCase("ims"))
											|| (AppConstants.customerName.equalsIgnoreCase("Whirlpool")))
											&& (categoryName.equalsIgnoreCase("Order"))) {
										// For a fixed set of customer names, combined with
										// category Order, only an upper-case "SUCCESS" in the
										// header counts as submitted. In every other case, a
										// lower-case "success" is needed. indexOf is
										// case-sensitive, so a header saying "Success" matches
										// neither rule and gives Failed.
										if (content_type == null || "".equals(content_type) || content_type.indexOf("SUCCESS") == -1) {
											status = "Failed";
											reason = "N/A";
										} else {
											status = "submitted";
											reason = "N/A";
										}
									} else {
										if (content_type != null && content_type.indexOf("success") > -1) {
											status = "submitted";
											reason = "N/A";
										} else {
											// the in-process marker is read from the first response
											if (firstContentType != null && firstContentType.indexOf("Request in process") > -1) {
												status = "Request in process";
												reason = "N/A";
											} else {
												status = "Failed";
												reason = "N/A";
											}

										}

									}


								}
								// Images are uploaded only after the record is accepted. Emptying
								// blobKey makes blobUrls report "N/A" for a record that was not
								// accepted.
								if("submitted".equals(status)){
									blobUploadFlag = uploadBlobs(imageAttribute,new JSONObject(data));
								}else{
									blobKey= new JSONObject();
									blobUploadFlag = "N/A";
								}

							}else{
								blobUploadFlag = "N/A";
								reason = "N/A";
								status ="Failed";
							}
						} else if (content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1) {
							log.info("Server returned failure for imm_post node_id " + reqID);
							blobKey= new JSONObject();
							blobUploadFlag = "N/A";
							reason = "N/A";
							status = "Failed";
						} else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							content_type = conn.getContentType();
							boolean isDateMisMatch = "Server-Client Date Mismatch".equals(content_type);
							if (isDateMisMatch) {
								reason = "Server-Client Date Mismatch";
								status = "Failed";
							} else {
								if (content_type.contains("NO_ACCESS")) {
									status = "Failed";
									reason = "NO_ACCESS";
								} else if ((AppConstants.customerName.equalsIgnoreCase("Relaxo")
										|| (AppConstants.customerName.equalsIgnoreCase("Britannia"))
										|| (AppConstants.customerName.equalsIgnoreCase("ims"))
										|| (AppConstants.customerName.equalsIgnoreCase("Whirlpool")))
										&& (categoryName.equalsIgnoreCase("Order"))) {
									if (content_type == null || "".equals(content_type) || content_type.indexOf("SUCCESS") == -1) {
										status = "Failed";
										reason = "N/A";
									} else {
										status = "submitted";
										reason = "N/A";
									}
								} else {
									if (content_type != null && content_type.indexOf("success") > -1) {
										status = "submitted";
										reason = "N/A";
									} else {
										if (content_type != null && content_type.indexOf("Request in process") > -1) {
											status = "Request in process";
											reason = "N/A";
										} else {
											status = "Failed";
											reason = "N/A";
										}
									}

								}
							}
							if("submitted".equals(status)){
								blobUploadFlag = uploadBlobs(imageAttribute,new JSONObject(data));
							}else{
								blobUploadFlag = "N/A";
								blobKey= new JSONObject();

							}

						}else{
							// Here, and in the other non-200 branches, blobKey is kept, so
							// blobUrls still lists the built URLs while the status is Failed.
							blobUploadFlag = "N/A";

							reason = "N/A";
							status ="Failed";
						}
					} else if (content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1) {
						log.info("Server returned failure for imm_post node_id " + reqID);
						blobKey= new JSONObject();

						blobUploadFlag = "N/A";
						reason = "N/A";
						status = "Failed";
					} else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						content_type = conn.getContentType();
						boolean isDateMisMatch = "Server-Client Date Mismatch".equals(content_type);
						if (isDateMisMatch) {
							reason = "Server-Client Date Mismatch";
							status = "Failed";
						} else {
							if (content_type.contains("NO_ACCESS")) {
								status = "Failed";
								reason = "NO_ACCESS";
							} else if ((AppConstants.customerName.equalsIgnoreCase("Relaxo")
									|| (AppConstants.customerName.equalsIgnoreCase("Britannia"))
									|| (AppConstants.customerName.equalsIgnoreCase("ims"))
									|| (AppConstants.customerName.equalsIgnoreCase("Whirlpool")))
									&& (categoryName.equalsIgnoreCase("Order"))) {
								if (content_type == null || "".equals(content_type) || content_type.indexOf("SUCCESS") == -1) {
									status = "Failed";
									reason = "N/A";
								} else {
									status = "submitted";
									reason = "N/A";
								}
							} else {
								if (content_type != null && content_type.indexOf("success") > -1) {
									status = "submitted";
									reason = "N/A";
								} else {
									if (content_type != null && content_type.indexOf("Request in process") > -1) {
										status = "Request in process";
										reason = "N/A";
									} else {
										status = "Failed";
										reason = "N/A";
									}
								}

							}
						}
						if("submitted".equals(status)){
							blobUploadFlag = uploadBlobs(imageAttribute,new JSONObject(data));
						}else{
							blobUploadFlag = "N/A";
							blobKey= new JSONObject();

						}

					}else{
						blobUploadFlag = "N/A";

						reason = "N/A";
						status ="Failed";
					}

				}catch (Exception e) {
					// Any exception during the exchange, including a null header or a failed
					// connection, clears blobUrls. It reports the item's postStatus under the
					// relay, or Failed otherwise.
					log.info("Exception for imm_post node id "+reqID+" is "+ e.getMessage());
					if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {
						status = item.get("postStatus").toString();
					} else {
						status = "Failed";
					}
					blobKey= new JSONObject();
					blobUploadFlag = "N/A";
					reason = "N/A";

				}finally {
					// Closes the last stream opened and disconnects whichever connection is
					// current, the resend's one included.
					DateUtils.closeQuietly(out);
					if(conn != null)
						conn.disconnect();
				}
			}
			resJson.put("reqID", reqID);
		    resJson.put("status", status);
		    resJson.put("reason", reason);
		    resJson.put("blobUpload", blobUploadFlag);
		    // An empty blobKey, whether no image entry was built or it was cleared after a
		    // rejected post, is reported as the text "N/A".
		    if(blobKey.length()==0){
				resJson.put("blobUrls", "N/A");
			}else{
				resJson.put("blobUrls", blobKey.toString());

			}
		}catch (Throwable e) {
			throw e;
		}
		return resJson;
		
	}

	/**
	 * Posts one record without images and returns reqID, status and reason, with blobUpload and
	 * blobUrls fixed at "N/A". Besides the success, in-process and NO_ACCESS markers, it reads
	 * order replies from the header's main part. "Order Submitted~<ref>" deletes that reference's
	 * REJECTEDORDERDETAILS row. "Order Rejected~<ref>~<reason>" marks the row rejected and returns
	 * that reason. Missing item keys, or a "null" body, throw out of the method.
	 */
	public static JSONObject immediateSimplePost(JSONObject item) throws Exception {


		String reqID = item.get("postReqID").toString();
		JSONObject resJson = new JSONObject();
		try{
			String data = item.get("details").toString();
		    String targetUrl = item.get("targetUrl").toString();
		    String postParametr = item.get("postParametrName").toString();
		    String nodeTime = "" + new Date().getTime();
		    String categoryName = item.get("categoryName").toString();
		    String interServerURL = "";
			// Same relay switch as the multipart post: the request goes to interServerURL, and the
			// original target is kept for the targetUrl header.
			if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {
				interServerURL = targetUrl;
				targetUrl = item.get("interServerURL").toString();
			}

			// Create a new URL object
			URL url;
			try {
				url = new URL(targetUrl);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("invalid url: " + targetUrl);
			}
			// Only the data value is URL-encoded before it joins the body.
			data = URLEncoder.encode(data, "UTF-8");
			// Create Params Map and add values
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put(postParametr, data);
			requestParams.put("nodeTime", nodeTime);
			requestParams.put("tokenUser", CommonUtilities.USER_ID);
			requestParams.put("deviceID", deviceID);
			requestParams.put("tokenPass", CommonUtilities.PASS_ID);
			if(token != null) {
				requestParams.put("token", token);
			}
			// Build the request body
			String body = buildRequestBody(requestParams);
			if(body.equals("null")){
				throw new Exception();
			}
			//write POST data to request body
			byte[] requestBody = body.getBytes();
			HttpURLConnection conn = null;
			OutputStream out = null;
			String status =null;
			String reason = null;
			try {
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn =
							(HttpsURLConnection) url.openConnection();

				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(requestBody.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				//here add custom http headers

				if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {

					// "Pending" is sent as requestStatus on the first send; the resend below sends
					// lower-case "pending".
					appendMetaDataToInterServer(conn, item, interServerURL, "Pending");
				}


				// post the data
				out = conn.getOutputStream();
				out.write(requestBody);
				out.flush();
				String content_type= conn.getContentType();
				// mime is the header text before the first ';'. For example, "Order
				// Submitted~R1;charset=UTF-8" gives "Order Submitted~R1". There is no empty check
				// here, and a null header throws into the catch.
				String mime = content_type.split(";")[0];
				if(content_type.indexOf("EncrytedToken~") != -1){
					token = content_type.split("~")[1].split(";")[0];
					requestParams.put("token", token);
					body = buildRequestBody(requestParams);
					if(body.equals("null")){
						throw new Exception();
					}
					//write POST data to request body
					requestBody = body.getBytes();
					// the first reply's stream and connection are released before the resend
					DateUtils.closeQuietly(out);
					conn.disconnect();

					if (url.getProtocol().toLowerCase().equals("https")) {
						conn =
								(HttpsURLConnection) url.openConnection();

					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setFixedLengthStreamingMode(requestBody.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					//here add custom http headers

					if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {
						appendMetaDataToInterServer(conn, item, interServerURL, "pending");
					}

					// post the data
					out = conn.getOutputStream();
					out.write(requestBody);
					out.flush();
					// getResponseCode sends nothing new; it reads the status line of the resent
					// request.
					int res  = conn.getResponseCode();
					if( res == HttpURLConnection.HTTP_OK){
						String firstContentType = content_type;
						content_type = conn.getContentType();
						mime = content_type.split(";")[0];
						// The mismatch test uses mime, so a header that has parameters after ';'
						// still matches.
						boolean isDateMisMatch = "Server-Client Date Mismatch".equals(mime);
						if(!isDateMisMatch) {
							if(mime != null && mime.contains("Order Submitted") ) {
								reason = "N/A";
								status = "submitted";
								// The reference is the text after the first '~', with each single
								// quote doubled so it stays inside the SQL string literal. For
								// example, mime "Order Submitted~R'1" deletes where
								// referenceNo='R''1'.
								Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='" + mime.split("~")[1].replace("'", "''") + "'");
							} else if(mime.contains("Order Rejected")){
								status = "Failed";
								// For "Order Rejected~R1~Out of stock", R1 gets ordSta 'rejected'
								// and "Out of stock" becomes the reason. A mime with fewer than
								// three '~' parts throws, and the catch reports Failed.
								Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='" + mime.split("~")[1].replace("'", "''") + "'");
								reason = mime.split("~")[2];
							} else if(content_type.contains("NO_ACCESS")) {
								status = "Failed";
								reason = "NO_ACCESS";
							}else if((AppConstants.customerName.equalsIgnoreCase("Relaxo")
									|| (AppConstants.customerName.equalsIgnoreCase("Britannia"))
									|| (AppConstants.customerName.equalsIgnoreCase("ims"))
									||  (AppConstants.customerName.equalsIgnoreCase("Whirlpool")))
									&&categoryName.equalsIgnoreCase("Order")){
								if(content_type == null || "".equals(content_type) || content_type.indexOf("SUCCESS")==-1) {
									status = "Failed";
									reason = "N/A";
								}else{
									status = "submitted";
									reason = "N/A";
								}
							}else{
								if(content_type != null && content_type.indexOf("success")> -1) {
									status = "submitted";
									reason = "N/A";
								} else {
									// the in-process marker is read from the first response
									if(firstContentType != null && firstContentType.indexOf("Request in process")> -1) {
										status = "Request in process";
										reason = "N/A";
									} else {
										status = "Failed";
										reason = "N/A";
									}
								}

							}

						}else{
							status = "Failed";
							reason = "Server-Client Date Mismatch";
						}
					} else{
						status = "Failed";
						reason = "N/A";
					}


				}else if(content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
					log.info("Server returned failure for immediate post node " + reqID);
					status = "Failed";
					reason = "N/A";
				}else if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					// This path reuses mime as computed from the first reply before the token
					// check.
					boolean isDateMisMatch = "Server-Client Date Mismatch".equals(mime);
					if(!isDateMisMatch) {
						if(mime != null && mime.contains("Order Submitted") ) {
							reason = "N/A";
							status = "submitted";
							Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='" + mime.split("~")[1].replace("'", "''") + "'");
						} else if(mime.contains("Order Rejected")){
							status = "Failed";
							Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='" + mime.split("~")[1].replace("'", "''") + "'");
							reason = mime.split("~")[2];
						} else if(mime.contains("NO_ACCESS")) {
							status = "Failed";
							reason = "NO_ACCESS";
						}else if((AppConstants.customerName.equalsIgnoreCase("Relaxo")
								|| (AppConstants.customerName.equalsIgnoreCase("Britannia"))
								|| (AppConstants.customerName.equalsIgnoreCase("ims"))
								||  (AppConstants.customerName.equalsIgnoreCase("Whirlpool")))
								&&categoryName.equalsIgnoreCase("Order")){
							if(content_type == null || "".equals(content_type) || content_type.indexOf("SUCCESS")==-1) {
								status = "Failed";
								reason = "N/A";
							}else{
								status = "submitted";
								reason = "N/A";
							}
						}else{
							if(content_type != null && content_type.indexOf("success")> -1) {
								status = "submitted";
								reason = "N/A";
							} else {
								if(content_type != null && content_type.indexOf("Request in process")> -1) {
									status = "Request in process";
									reason = "N/A";
								} else {
									status = "Failed";
									reason = "N/A";
								}
							}

						}

					}else{
						status = "Failed";
						reason = "Server-Client Date Mismatch";
					}
				}else{
					status = "Failed";
					reason = "N/A";
				}
			}catch (Exception e) {
				log.info("Exception for immdiate post node "+reqID+" is "+ e.getMessage());
				if (item.has("interServerEnable") && item.get("interServerEnable").toString().equals("true")) {
					// Under the relay, the item's postStatus is returned unchanged, so an
					// exception does not turn the record into Failed.
					status = item.get("postStatus").toString();
				} else {
					status = "Failed";
				}
				reason = "N/A";

			}finally {
				DateUtils.closeQuietly(out);
				if(conn != null)
					conn.disconnect();
			}
			
			resJson.put("reqID", reqID);
		    resJson.put("status", status);
		    resJson.put("reason", reason);
		    resJson.put("blobUpload", "N/A");
		    resJson.put("blobUrls", "N/A");
		    
		}catch (Throwable e) {
			throw e;
		}
		
		return resJson;
	}
	
	/**
	 * Reads to the end with the platform default charset and joins the lines with their line
	 * breaks dropped; for example, "a\nb\n" gives "ab". The reader is not closed, so the stream
	 * stays open for the caller.
	 */
	public static String parseInputStream(InputStream inputStream) throws IOException {
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = bufferReader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }
	
	/**
	 * Sends a plain form POST, with no token or deviceID added and no values encoded. It throws
	 * IllegalArgumentException for a malformed URL and IOException for any reply other than 200.
	 * The output stream and connection are released in every case.
	 */
	static void post(String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters

		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}

		String body = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting '" + body + "' to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			if (url.getProtocol().toLowerCase().equals("https")) {
				conn =
						(HttpsURLConnection) url.openConnection();

			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);
			// handle the response
			int status = conn.getResponseCode();

			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			DateUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Handles one stored record, choosing a mode from blopUpload and blopUploadUrls. When URLs are
	 * present and the upload is not done ("false" or "N/A"), only the images are uploaded, through
	 * putBlobkey. When neither is set, or both show done, the record is posted. Any other
	 * combination, for example blopUpload "true" with URLs "N/A", does nothing. Results go out as
	 * RequestSender messages rather than a return value.
	 */
	public static void processDataInventoryModel(
            DataInventoryModel mInventoryModel) throws Exception {
		String blobUploadFlag = mInventoryModel.getBlopUpload();
		String blobUploadUrlsPas= mInventoryModel.getBlopUploadUrls();
		JSONObject blobKey = new JSONObject();
		if(!"N/A".equalsIgnoreCase(blobUploadUrlsPas) && ("false".equalsIgnoreCase(blobUploadFlag) || "N/A".equalsIgnoreCase(blobUploadFlag))){
			putBlobkey(mInventoryModel);
		}else if((("false".equalsIgnoreCase(blobUploadFlag) || "N/A".equalsIgnoreCase(blobUploadFlag)) && "N/A".equalsIgnoreCase(blobUploadUrlsPas) )||("true".equalsIgnoreCase(blobUploadFlag) && !"N/A".equalsIgnoreCase(blobUploadUrlsPas))){

			String targetUrl = mInventoryModel.getTargetUrl();
			// With the relay on, the model's own targetUrl is overwritten with interServerURL, and
			// that change stays on the model after this call. The local targetUrl keeps the
			// original for the header; with the relay off it is "" and no header is added.
			if (mInventoryModel.getInterServerEnable() != null && mInventoryModel.getInterServerEnable().equals("true")) {
				targetUrl = mInventoryModel.getTargetUrl();
				mInventoryModel.setTargetUrl(mInventoryModel.getInterServerURL());
			} else {
				targetUrl = "";
			}
			// Create a new URL object
			URL url;
			try {
				url = new URL(mInventoryModel.getTargetUrl());
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(
						"invalid url: " + mInventoryModel.getTargetUrl());
			}
			// The blob URL map is rebuilt from the record's data and the current pendingUserId; it
			// is not taken from the stored blopUploadUrls.
			updateblopUploadUrls(mInventoryModel, blobKey);
			String data = URLEncoder.encode(mInventoryModel.getData(), "UTF-8");
			// Create Params Map and add values
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put(mInventoryModel.getDataParam(), data);
			// nodeTime is the record's stored time, not the time of this send.
			requestParams.put("nodeTime", mInventoryModel.getDateInMilli());
			requestParams.put("BlobUploadUrls", blobKey.toString());
			requestParams.put("tokenUser", CommonUtilities.USER_ID);
			requestParams.put("deviceID", deviceID);
			requestParams.put("tokenPass", CommonUtilities.PASS_ID);
			if(token != null) {
				requestParams.put("token", token);
			}
			// Build the request body
			String body = buildRequestBody(requestParams);
			if(body.equals("null")){
				throw new Exception();
			}
			//write POST data to request body
			byte[] requestBody = body.getBytes();
			HttpURLConnection conn = null;
			OutputStream out = null;
			try {
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn =
							(HttpsURLConnection) url.openConnection();

				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(requestBody.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				//here add custom http headers

				if(mInventoryModel.getInterServerEnable()!=null) {
					if (mInventoryModel.getInterServerEnable().equals("true")) {
						// Both sends carry the model's status as requestStatus.
						appendMetaDataToInterServer(conn,mInventoryModel, targetUrl, mInventoryModel.getStatus());
					}
				}



				// post the data
				out = conn.getOutputStream();
				out.write(requestBody);
				out.flush();
				String content_type= conn.getContentType();
				// An empty header sends no message at all, so the stored record keeps its current
				// status.
				if(!"".equals(content_type)){
					if(content_type.indexOf("EncrytedToken~") != -1){
						token = content_type.split("~")[1].split(";")[0];
						requestParams.put("token", token);
						body = buildRequestBody(requestParams);
						if(body.equals("null")){
							throw new Exception();
						}
						//write POST data to request body
						requestBody = body.getBytes();
						// the first reply's stream and connection are released before the resend
						DateUtils.closeQuietly(out);
						conn.disconnect();
						if (url.getProtocol().toLowerCase().equals("https")) {
							conn =
									(HttpsURLConnection) url.openConnection();

						} else {
							conn = (HttpURLConnection) url.openConnection();
						}
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setFixedLengthStreamingMode(requestBody.length);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
						//here add custom http headers
						if (mInventoryModel.getInterServerEnable() != null) {
							if (mInventoryModel.getInterServerEnable().equals("true")) {
								appendMetaDataToInterServer(conn, mInventoryModel, targetUrl, mInventoryModel.getStatus());
							}
						}

						// post the data
						out = conn.getOutputStream();
						out.write(requestBody);
						out.flush();
						// A non-200 resend, or a 200 that carries neither success nor the
						// in-process marker, sends no message.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							String firstContentType = content_type;
							content_type = conn.getContentType();
							boolean isDateMisMatch = "Server-Client Date Mismatch".equals(content_type);
							if (isDateMisMatch) {
								JSONObject res = new JSONObject();
								res.put("methodName", "updateStatusByID");
								res.put("reqID", mInventoryModel.getReqid());
								res.put("status", "Failed");
								RequestSender.send(res);
								res = new JSONObject();
								res.put("methodName", "updateReasonByID");
								res.put("reqID", mInventoryModel.getReqid());
								res.put("reason", "Server-Client Date Mismatch");
								RequestSender.send(res);

							} else {
								JSONObject res = null;



								// On success, the status becomes "submitted" when both flags show
								// the upload done, and "Phase-2" otherwise, which leaves the
								// images for a later putBlobkey run. For example, flags "N/A" and
								// "N/A" give Phase-2. The rebuilt URL map is then stored as
								// blopUploadUrls.
								if (content_type != null && content_type.indexOf("success") > -1) {
									res = new JSONObject();
									res.put("methodName", "updateStatusByID");
									res.put("reqID", mInventoryModel.getReqid());
									if("true".equalsIgnoreCase(blobUploadFlag) && !"N/A".equalsIgnoreCase(blobUploadUrlsPas)){
										res.put("status", "submitted");
									}else{
										res.put("status", "Phase-2");
									}

									RequestSender.send(res);
									res = new JSONObject();
									res.put("methodName", "updateReasonByID");
									res.put("reqID", mInventoryModel.getReqid());
									res.put("reason", "N/A");

									RequestSender.send(res);
									res = new JSONObject();
									res.put("methodName", "updateblopUploadUrlsByID");
									res.put("reqID", mInventoryModel.getReqid());
									res.put("blopUploadUrls", blobKey.toString());

									RequestSender.send(res);
								} else if (firstContentType != null && firstContentType.indexOf("Request in process") > -1) {
									// the in-process marker is read from the first response
									res = new JSONObject();
									res.put("methodName", "updateStatusByID");
									res.put("reqID", mInventoryModel.getReqid());
									res.put("status", "Request in process");

									RequestSender.send(res);
									res = new JSONObject();

									res.put("methodName", "updateReasonByID");
									res.put("reqID", mInventoryModel.getReqid());
									res.put("reason", "N/A");
									RequestSender.send(res);
								}
							}
						}
					} else if (content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
						log.info("Server returned failure for node"+mInventoryModel.getReqid());
						JSONObject res = new JSONObject();
						res.put("methodName", "updateStatusByID");
						res.put("reqID", mInventoryModel.getReqid());
						res.put("status", "Failed");
						RequestSender.send(res);
						res = new JSONObject();
						res.put("methodName", "updateReasonByID");
						res.put("reqID", mInventoryModel.getReqid());
						res.put("reason", "N/A");
						RequestSender.send(res);
					}else if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
						// The helper decides for any status code. Because the failure marker was
						// already ruled out above, a non-200 reply gets no message from it.
						updateStatusProcessDataInventryModel(conn.getResponseCode(),content_type,mInventoryModel,blobKey,blobUploadUrlsPas,blobUploadFlag);
					}else{

						updateStatusProcessDataInventryModel(conn.getResponseCode(),content_type,mInventoryModel,blobKey,blobUploadUrlsPas,blobUploadFlag);
					}


				}else if (content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
					log.info("Server returned failure for node"+mInventoryModel.getReqid());
					JSONObject res = new JSONObject();
					res.put("methodName", "updateStatusByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("status", "Failed");
					RequestSender.send(res);
					res = new JSONObject();
					res.put("methodName", "updateReasonByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("reason", "N/A");
					RequestSender.send(res);
				}else if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					updateStatusProcessDataInventryModel(conn.getResponseCode(),content_type,mInventoryModel,blobKey,blobUploadUrlsPas,blobUploadFlag);
				}else{

					updateStatusProcessDataInventryModel(conn.getResponseCode(),content_type,mInventoryModel,blobKey,blobUploadUrlsPas,blobUploadFlag);
				}

			}catch (Exception e) {
				log.info("Exception for node"+mInventoryModel.getReqid()+"is"+e);
				JSONObject res = new JSONObject();
				// Under the relay, an exception resends the model's current status, so the record
				// keeps it instead of becoming Failed.
				if(mInventoryModel.getInterServerEnable()!=null){
					if(mInventoryModel.getInterServerEnable().equals("true")){
						res.put("status", mInventoryModel.getStatus());
					}
					else{
						res.put("status", "Failed");
					}
				}
				else{
					res.put("status", "Failed");
				}
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				RequestSender.send(res);

				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "N/A");
				RequestSender.send(res);
			}finally {
				DateUtils.closeQuietly(out);
				if(conn != null)
					conn.disconnect();
			}
		}
	}
	

	
	
	/**
	 * PUTs the file as a BlockBlob and returns the response reason phrase, which callers compare
	 * with "Created". Returns null when the blob address cannot be built or the request throws an
	 * IOException. The blob name must match the one built for the blob URLs: pendingUserId + "_" +
	 * file name.
	 */
	public static String putBlob(String containername, String blobName, File file, long filelength)  {



		// Gives an HTTP-date in GMT, with English day and month names whatever the device's
		// language. The same strDate must go into both the signed string and the x-ms-date header,
		// since the signature covers it.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance();
		String strDate = sdf.format(c.getTime()) + " GMT";
		Encryptor encryption = new Encryptor();
		// Canonical x-ms headers in name order, each followed by '\n' except the last. The signed
		// string adds the final newline before the resource path.
		String contentstr = "x-ms-blob-type:BlockBlob\nx-ms-date:"+ strDate+ "\nx-ms-version:2009-09-19";
		String resourcestr = "/" + encryption.decrypt(CommonUtilities.Account_Name) + "/"+ encryption.decrypt(CommonUtilities.Container) + "/" + blobName;
		String signstr = null;
		String secret_key_signature = null;
		URI blobURI = null;
		try {
			// The verb comes first. Of the standard header slots after it, only the length is
			// filled, so the file must be sent exactly filelength bytes long, or the signature
			// won't match. For a 2048-byte file, the string begins "PUT\n\n\n2048\n" and then
			// continues with more empty slots, the x-ms headers and /account/container/blobName.
			signstr = "PUT\n\n\n" + filelength + "\n\n\n\n\n\n\n\n\n" + contentstr + "\n"+ resourcestr;
			secret_key_signature = createAuthorizationHeader(signstr);

			// The blob address is the decrypted base URL with blobName appended. This is the same
			// form the post sends in its blob URL map.
			blobURI = new URI(encryption.decrypt(CommonUtilities.Blob_Url) + blobName);


		} catch (IllegalStateException | URISyntaxException e) {
			e.printStackTrace();
			return null;
		}




		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut httpPut = new HttpPut(blobURI);
		httpPut.setHeader("x-ms-blob-type", "BlockBlob");
		httpPut.setHeader("x-ms-date", strDate);
		httpPut.setHeader("x-ms-version", "2009-09-19");
		httpPut.setHeader("Authorization", secret_key_signature);
		// The file is streamed from disk as the PUT body, with an empty content type.
		final FileEntity reqEntity = new FileEntity(file, "");
		httpPut.setEntity(reqEntity);
		HttpResponse response = null;
		String ret = null;
		try {


			response = httpclient.execute(httpPut);

			// The reason phrase is returned rather than the status code. Callers count only
			// "Created", compared without regard to case, as success.
			ret = response.getStatusLine().getReasonPhrase();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// A new client is made for each blob, and shutting down its connection manager
			// releases that client's connections.
			httpclient.getConnectionManager().shutdown();

		}
		return ret;
	}

	/**
	 * Uploads the images of a record already posted and updates the stored record. An object whose
	 * upload doesn't return "Created" is kept in objectList; that includes missing files and
	 * errors, while objects with empty paths are skipped. If every object failed, nothing changes.
	 * If some failed, the uploaded files are deleted and the data is rewritten to hold only the
	 * failed objects. If none failed, blopUpload becomes "true", a Phase-2 record becomes
	 * submitted, and the uploaded files are deleted.
	 */
	public static void putBlobkey(DataInventoryModel mInventoryModel) throws JSONException {

		ArrayList<String> uploadedPaths = new ArrayList<>();
		Encryptor mEncryption =new Encryptor();
		if(mInventoryModel.getImageURIAttribute() != null && mInventoryModel.getImageURIAttribute() != "null") {
			JSONObject object = new JSONObject(mInventoryModel.getData());
			if (object.has("objects")) {
				JSONArray objects = object.getJSONArray("objects");
				JSONArray objectList = new JSONArray();
				for (int j = 0; j < objects.length(); j++) {
					try {
						String imagePath = objects.getJSONObject(j).get(mInventoryModel.getImageURIAttribute()).toString();
						if (imagePath != null && !imagePath.isEmpty()) {
							File imgFile = new File(imagePath);
							String response = "";
							if (imgFile.exists()) {
								response = putBlob(mEncryption.decrypt(CommonUtilities.Container), DownloadService.pendingUserId + "_" + imgFile.getName(), imgFile, imgFile.length());
							}
							// Only a "Created" reply counts, so a null reply from putBlob, or a
							// missing file's "", leaves the path out.
							if (!"".equals(response) && response != null && response.equalsIgnoreCase("Created"))
								uploadedPaths.add(imagePath);
							if (response != null && response.equalsIgnoreCase("Created")) {
							} else {
								objectList.put(objects.getJSONObject(j));
							}
						}
					} catch (Exception e) {
						// An object that throws during upload stays in the list still to upload.
						objectList.put(objects.getJSONObject(j));
					}
				}
				if (objectList.length() > 0) {
					// When every object failed, the method returns before anything is deleted or
					// rewritten.
					if (objects.length() == objectList.length()) {
						return;
					}
					for (String path :
							uploadedPaths) {
						System.out.println(path);
						File file = new File(path);
						String name = file.getName();
						name = name.toLowerCase();
						// Names are lowercased for this check, so files whose names contain .jso,
						// .xml or .txt are kept. For example, "A.XML" stays, while "a.jpg" is
						// deleted.
						if (!name.contains(".jso") && !name.contains(".xml") && !name.contains(".txt")) {
							boolean deleted = file.delete();
							System.out.println("Compressed delete Status " + deleted);
						}
					}
					// Rewriting the data drops the uploaded objects from the record, leaving only
					// those whose upload failed.
					object.put("objects", objectList);
					JSONObject res = new JSONObject();
					res.put("methodName", "updateDataByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("data", object);
					RequestSender.send(res);
				} else if(uploadedPaths.size()>0){
					JSONObject res = new JSONObject();
					res.put("methodName", "updateblopUploadByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("blopUpload", "true");
					RequestSender.send(res);
					// Only a Phase-2 record, one posted before its images were uploaded, is moved
					// to submitted.
					if(mInventoryModel.getStatus().equalsIgnoreCase("Phase-2")) {
						res = new JSONObject();
						res.put("methodName", "updateStatusByID");
						res.put("reqID", mInventoryModel.getReqid());
						res.put("status", "submitted");
						RequestSender.send(res);
					}
					ArrayList<String> uploadedNames = new ArrayList<>();
					for (String path :
							uploadedPaths) {
						System.out.println(path);
						File file = new File(path);
						String name = file.getName();
						uploadedNames.add(name);
						name = name.toLowerCase();
						if (!name.contains(".jso") && !name.contains(".xml") && !name.contains(".txt")) {
							boolean deleted = file.delete();
							System.out.println("Compressed delete Status " + deleted);
						}
					}

					// Clears from the Images folder on external storage the non-.jso/.xml/.txt
					// files named as this record's uploaded images; other records' images stay.
					File file = new File(Environment.getExternalStorageDirectory().getPath(), "Teem"+"/"+"Images");
					if(file.exists() && file.list().length>0){
						for (String path :
								file.list()) {
							File child = new File(file, path);
							String name = child.getName();
							name = name.toLowerCase();
							// uploadedNames holds names in their original case and is matched
							// against the listing's names exactly. Only the extension check uses
							// the lowercased name.
							if (uploadedNames.contains(path) && !name.contains(".jso") && !name.contains(".xml") && !name.contains(".txt")) {
								boolean deleted = child.delete();
							}
						}

					}
				}

			}
		}
	}

	/**
	 * Runs the callback on an AsyncTask background thread, with params holding a single null
	 * element. Exceptions from the callback are not caught here.
	 */
	public static void runAsync(final JobCallback callback)
    {
        new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                callback.run(params);
                return true;
            }
        }.execute(new Object[]{null});
    }

	/**
	 * Reports a record post's outcome from its status code and Content-Type, using
	 * updateStatusByID, updateReasonByID and updateblopUploadUrlsByID messages. The failure marker
	 * gives Failed. A 200 reply that equals the date-mismatch text gives Failed with that reason.
	 * A 200 containing "success" gives submitted or Phase-2. A 200 containing "Request in process"
	 * gives that status. Any other case sends nothing, and a null content_type throws at the first
	 * check.
	 */
	public static void updateStatusProcessDataInventryModel(int responseCode,
			 String content_type,
			 DataInventoryModel mInventoryModel, JSONObject blobKey, String blobUploadUrlsPas, String blobUploadFlag) throws JSONException {
		if (content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
			log.info("Server returned failure for node"+mInventoryModel.getReqid());
			JSONObject res = new JSONObject();
			res.put("methodName", "updateStatusByID");
			res.put("reqID", mInventoryModel.getReqid());
			res.put("status", "Failed");

			RequestSender.send(res);

			res = new JSONObject();
			res.put("methodName", "updateReasonByID");
			res.put("reqID", mInventoryModel.getReqid());
			res.put("reason", "N/A");
			RequestSender.send(res);
		}else if(responseCode == HttpURLConnection.HTTP_OK){
			JSONObject res = null;

			boolean isDateMisMatch = "Server-Client Date Mismatch".equals(content_type);
			if (isDateMisMatch) {
				res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("status", "Failed");

				RequestSender.send(res);

				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "Server-Client Date Mismatch");
				RequestSender.send(res);
			} else if (content_type != null && content_type.indexOf("success") > -1) {

				res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				// submitted requires blopUpload "true" together with stored URLs; every other pair
				// gives Phase-2.
				if("true".equalsIgnoreCase(blobUploadFlag) && !"N/A".equalsIgnoreCase(blobUploadUrlsPas)){
					res.put("status", "submitted");
				}else{
					res.put("status", "Phase-2");
				}

				RequestSender.send(res);


				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "N/A");

				RequestSender.send(res);
				res = new JSONObject();
				res.put("methodName", "updateblopUploadUrlsByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("blopUploadUrls", blobKey.toString());

				RequestSender.send(res);
			} else if(content_type != null && content_type.indexOf("Request in process")>-1){

				res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("status", "Request in process");

				RequestSender.send(res);

				res = new JSONObject();

				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "N/A");
				RequestSender.send(res);
			}
		}
	}


	/**
	 * Reports a record post without images. The checks run in a fixed order: failure marker, then,
	 * for a 200, NO_ACCESS, date mismatch on mime, "Order Submitted", "Order Rejected", the
	 * customer and Order rule, and finally the success or in-process markers. The first match
	 * wins, so a header with both NO_ACCESS and an order message is reported as NO_ACCESS.
	 */
	public static void updateStatusSimpleDataInventryModel(int responseCode, String content_type, String mime,
			 DataInventoryModel mInventoryModel) throws JSONException {
		if (content_type.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
			log.info("Server returned failure for node"+mInventoryModel.getReqid());
			JSONObject res = new JSONObject();
			res.put("methodName", "updateStatusByID");
			res.put("reqID", mInventoryModel.getReqid());
			res.put("status", "Failed");
			RequestSender.send(res);
			res = new JSONObject();
			res.put("methodName", "updateReasonByID");
			res.put("reqID", mInventoryModel.getReqid());
			res.put("reason", "N/A");
			RequestSender.send(res);
		}else if(responseCode == HttpURLConnection.HTTP_OK){
			if(content_type != null && content_type.contains("NO_ACCESS")){
				JSONObject res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("status", "Failed");
				RequestSender.send(res);
				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "NO_ACCESS");
				RequestSender.send(res);
			} else if(mime != null && "Server-Client Date Mismatch".equals(mime) ){
				JSONObject res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("status", "Failed");
				RequestSender.send(res);
				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "Server-Client Date Mismatch");
				RequestSender.send(res);
			} else if(mime != null && mime.contains("Order Submitted") ){
				JSONObject res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("status", "submitted");
				RequestSender.send(res);
				// The REJECTEDORDERDETAILS row is deleted after the status message and before the
				// reason message. The reference is the text after the first '~', with quotes
				// doubled.
				Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='" + mime.split("~")[1].replace("'", "''") + "'");
				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", "N/A");
				RequestSender.send(res);
			} else if(mime != null && mime.contains("Order Rejected")){
				JSONObject res = new JSONObject();
				res.put("methodName", "updateStatusByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("status", "Failed");
				RequestSender.send(res);
				Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='" + mime.split("~")[1].replace("'", "''") + "'");
				// The third '~' part becomes the reason. For example, "Order Rejected~R1~Late"
				// sends "Late".
				String reason = mime.split("~")[2];
				res = new JSONObject();
				res.put("methodName", "updateReasonByID");
				res.put("reqID", mInventoryModel.getReqid());
				res.put("reason", reason);
				RequestSender.send(res);
			} else if((AppConstants.customerName.equalsIgnoreCase("Relaxo")
					|| (AppConstants.customerName.equalsIgnoreCase("Britannia"))
					|| (AppConstants.customerName.equalsIgnoreCase("ims"))
					|| (AppConstants.customerName.equalsIgnoreCase("Whirlpool")))
					&&mInventoryModel.getCategoryName().equalsIgnoreCase("Order")){
				// The same upper-case "SUCCESS" rule that applies to the fixed customer names with
				// category Order. A null category name throws here.
				if(content_type == null || "".equals(content_type) || content_type.indexOf("SUCCESS")==-1){
					JSONObject res = new JSONObject();
					res.put("methodName", "updateStatusByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("status", "Failed");
					RequestSender.send(res);
					res = new JSONObject();
					res.put("methodName", "updateReasonByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("reason", "N/A");
					RequestSender.send(res);
				}else{
					JSONObject res = new JSONObject();
					res.put("methodName", "updateStatusByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("status", "submitted");
					RequestSender.send(res);
					res = new JSONObject();
					res.put("methodName", "updateReasonByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("reason", "N/A");
					RequestSender.send(res);
				}
			}
			else{
				JSONObject res = null;

				if (content_type != null && content_type.indexOf("success") > -1) {

					res = new JSONObject();
					res.put("methodName", "updateStatusByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("status", "submitted");

					RequestSender.send(res);
					res = new JSONObject();
					res.put("methodName", "updateReasonByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("reason", "N/A");

					RequestSender.send(res);
				} else if (content_type != null && content_type.indexOf("Request in process") > -1) {
					res = new JSONObject();
					res.put("methodName", "updateStatusByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("status", "Request in process");

					RequestSender.send(res);

					res = new JSONObject();

					res.put("methodName", "updateReasonByID");
					res.put("reqID", mInventoryModel.getReqid());
					res.put("reason", "N/A");
					RequestSender.send(res);
				}
			}
		}
	}
	/**
	 * Fills blobCompleteKey in place. Each object with a non-empty image path adds its file name,
	 * mapped to blob base URL + pendingUserId + "_" + name, or adds FILE_NOT_EXISTS_<index> mapped
	 * to "" when the file is missing. Errors on single objects are ignored, and an existing entry
	 * with the same key is overwritten.
	 */
	public static void updateblopUploadUrls(DataInventoryModel mInventoryModel, JSONObject blobCompleteKey) throws JSONException {
		if(mInventoryModel.getImageURIAttribute() != null && mInventoryModel.getImageURIAttribute() != "null") {
			Encryptor mEncryption =new Encryptor();
			JSONObject object = new JSONObject(mInventoryModel.getData());
			if (object.has("objects")) {
				JSONArray objects = object.getJSONArray("objects");
				for (int j = 0; j < objects.length(); j++) {
					try {
						String imagePath = objects.getJSONObject(j).get(mInventoryModel.getImageURIAttribute()).toString();
						if (imagePath != null && !imagePath.isEmpty()) {
							File imgFile = new File(imagePath);
							if (imgFile.exists()) {
								String imageurl = mEncryption.decrypt(CommonUtilities.Blob_Url) + DownloadService.pendingUserId + "_" + imgFile.getName();

								blobCompleteKey.put(imgFile.getName(), imageurl);
							}else{
								blobCompleteKey.put("FILE_NOT_EXISTS_"+j,"");
							}

						}
					} catch (Exception e) {
					}
				}


			}
		}
	}


	/**
	 * Upload blobs to azure
	 * @throws JSONException
	 */
		public static String uploadBlobs(String imageAttribute, JSONObject object) throws JSONException {

		// Returns "N/A" when no existing image file was tried. It returns "true" once any upload
		// has succeeded, and "false" when files were tried but none succeeded. For example, with
		// a.jpg Created and then b.jpg failing, the result is "true".
		String response = "N/A";
		ArrayList<String> uploadedPaths = new ArrayList<>();
		Encryptor mEncryption =new Encryptor();
			if (object.has("objects")) {
				JSONArray objects = object.getJSONArray("objects");
				for (int j = 0; j < objects.length(); j++) {
					try {
						String imagePath =  objects.getJSONObject(j).get(imageAttribute).toString();
						if(imagePath != null && !imagePath.isEmpty()) {
							File imgFile = new File(imagePath);
							if (imgFile.exists()) {
								response = putBlob(mEncryption.decrypt(CommonUtilities.Container), DownloadService.pendingUserId + "_" + imgFile.getName(), imgFile, imgFile.length());

								if (!"".equals(response) && response != null && response.equalsIgnoreCase("Created")) {
									uploadedPaths.add(imagePath);
								} else {
									// A failed or null putBlob reply sets "false", but a success
									// in this or any earlier object turns it back to "true" just
									// below.
									response = "false";
								}
							}
						}

						// This block runs inside the per-object loop, after every object once any
						// upload has succeeded. Files that were already deleted are simply tried
						// again.
						if (uploadedPaths.size() > 0) {

							response = "true";

							ArrayList<String> uploadedNames = new ArrayList<>();
							for (String path :
									uploadedPaths) {
								System.out.println(path);
								File file = new File(path);
								String name = file.getName();
								uploadedNames.add(name);
								name = name.toLowerCase();
								if (!name.contains(".jso") && !name.contains(".xml") && !name.contains(".txt")) {
									boolean deleted = file.delete();
									System.out.println("Compressed delete Status " + deleted);
								}
							}


							// Only files named as images already uploaded are cleared, so the
							// images of later objects and of other records stay for their upload.
							File file = new File(Environment.getExternalStorageDirectory().getPath(), "Teem" + "/" + "Images");
							if (file.exists() && file.list().length > 0) {
								for (String path :
										file.list()) {
									File child = new File(file, path);
									String name = child.getName();
									name = name.toLowerCase();
									if (uploadedNames.contains(path) && !name.contains(".jso") && !name.contains(".xml") && !name.contains(".txt")) {
										boolean deleted = child.delete();
									}
								}

							}
						}
				}catch (Exception e) {
						// An error on one object is logged, and the loop moves on to the next.
						log.error("Exception while deleting images in immPost");
					}
			}
			}

		return response;
		}
			/**
			 * Runs post on an AsyncTask background thread. Failures are printed, and the Boolean
			 * result is not read here.
			 */
			public static void runAsync(final String endpoint,
                                        final Map<String, String> params)
    {
        new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... objects)
            {
                try {
                    post(endpoint, params);
                    return true;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }

        }.execute(null, null, null);
    }
	public static void runAsync(final String endpoint )
    {
        new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... objects)
            {
                try {
                    return true;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }

        }.execute(null, null, null);
    }
	
	
	
	/**
	 * Same relay headers as the JSON overload, taken from the model's getters. It must run before
	 * the output stream is opened.
	 */
	public static void appendMetaDataToInterServer(HttpURLConnection conn,
			DataInventoryModel model, String targetUrl, String status){
		conn.setRequestProperty("lob", model.getClientLob());
		conn.setRequestProperty("online", model.getOnline());
		conn.setRequestProperty("referenceId", model.getReferenceId());
		conn.setRequestProperty("targetUrl", targetUrl);
		conn.setRequestProperty("requestStatus",status );
		conn.setRequestProperty("requestTime", ""+System.currentTimeMillis());
	}

}
