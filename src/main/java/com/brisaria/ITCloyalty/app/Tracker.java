/*
 * Logs each analytics event and appends it as "category/action/label" to a process-wide list that
 * tests can read.
 */
package com.brisaria.ITCloyalty.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the app's analytics events. The analytics backend is not part of the app, so each event is
 * logged and kept in events as "category/action/label".
 */
public class Tracker {

    private static final Logger logger = LoggerFactory.getLogger(Tracker.class);
    /**
     * A CopyOnWriteArrayList lets readers iterate while events are added from other threads.
     * Nothing removes events, so the list grows for the life of the process.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public void trackEvent(String category, String action, String label) {
        // Null parts appear as "null" in the event text.
        String event = category + "/" + action + "/" + label;
        logger.info("Event " + event);
        events.add(event);
    }
}
