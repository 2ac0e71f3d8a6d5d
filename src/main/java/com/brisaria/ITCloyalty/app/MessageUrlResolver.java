/*
 * Parses a notification's message as JSON and answers its url, treating an empty url like a
 * missing one.
 */
package com.brisaria.ITCloyalty.app;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the page a notification opens: the "url" of its message JSON, or null when it has none or the
 * message is not JSON.
 */
public class MessageUrlResolver {

    private static final Logger logger = LoggerFactory.getLogger(MessageUrlResolver.class);

    public String resolve(String message) {
        try {
            // optString gives "" for a missing key, so the isEmpty test below covers both cases.
            String url = new JSONObject(message).optString("url");
            return url.isEmpty() ? null : url;
        } catch (JSONException e) {
            logger.error("Notification message is not JSON: " + message);
            return null;
        }
    }
}
