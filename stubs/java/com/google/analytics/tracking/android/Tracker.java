/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
 * registry serves here. It sends nothing over the network: every hit it is sent is logged.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
    static final Logger LOG = LoggerFactory.getLogger(Tracker.class);

    /**
     * Logs the hit's parameters (for example the ones MapBuilder.createEvent builds).
     */
    public void send(Map<String, String> params) {
        LOG.info("analytics hit: " + params);
    }
}
