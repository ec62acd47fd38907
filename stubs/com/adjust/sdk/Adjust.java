/*
 * Stand-in for the Adjust SDK's Adjust entry point: not the real library and no ad service. It
 * hands everything to one AdjustInstance, which only keeps what it is given.
 */
package com.adjust.sdk;

/** Static entry to the default Adjust instance. */
public final class Adjust {
    /** The default instance. */
    private static final AdjustInstance DEFAULT_INSTANCE = new AdjustInstance();

    /** Not instantiated. */
    private Adjust() {
    }

    /**
     * Gives the default instance.
     *
     * @return the default instance
     */
    public static AdjustInstance getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Tracks an event on the default instance.
     *
     * @param event the event
     */
    public static void trackEvent(final AdjustEvent event) {
        DEFAULT_INSTANCE.trackEvent(event);
    }

    /** Tells the default instance an activity resumed. */
    public static void onResume() {
        DEFAULT_INSTANCE.onResume();
    }

    /** Tells the default instance an activity paused. */
    public static void onPause() {
        DEFAULT_INSTANCE.onPause();
    }
}
