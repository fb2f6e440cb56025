/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
 * registry serves here. It sends nothing over the network: every hit it is sent is logged and
 * kept in memory.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
    static final Logger LOG = LoggerFactory.getLogger(Tracker.class);

    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Keeps a copy of the hit's parameters (for example the ones MapBuilder.createEvent builds).
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        sentHits.add(hit);
        LOG.info("analytics hit: " + hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<Map<String, String>>(sentHits);
        }
    }
}
