/*
 * Stand-in for the Adjust SDK's AdjustInstance: not the real library and no ad service. It keeps
 * the config, the events and the resumed state it is given, and sends nothing.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/** An Adjust instance that records what it is told. */
public class AdjustInstance {
    /** The config given to onCreate, or null. */
    public AdjustConfig config = null;

    /** The events tracked, in order. */
    public final List<AdjustEvent> events = new ArrayList<AdjustEvent>();

    /** Whether an activity is resumed (set by onResume, cleared by onPause). */
    public boolean resumed = false;

    /**
     * Keeps the config.
     *
     * @param adjustConfig the config
     */
    public void onCreate(final AdjustConfig adjustConfig) {
        this.config = adjustConfig;
    }

    /**
     * Keeps the event.
     *
     * @param event the event
     */
    public void trackEvent(final AdjustEvent event) {
        events.add(event);
    }

    /** Notes that an activity resumed. */
    public void onResume() {
        resumed = true;
    }

    /** Notes that an activity paused. */
    public void onPause() {
        resumed = false;
    }
}
