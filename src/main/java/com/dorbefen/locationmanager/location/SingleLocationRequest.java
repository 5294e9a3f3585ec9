/*
 * One open single-location request. TSLocationManager creates it with an id that is also its
 * PendingIntent request code, counts delivered samples down through receivedLast, and uses the
 * kept PendingIntent to remove updates when the request is closed. Only remainingSamples changes
 * after construction.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * An open request for a number of location samples, delivered to LocationService through its own
 * PendingIntent and request code.
 */
public class SingleLocationRequest {
    private final int id;
    private final boolean motionChange;
    private final TSLocationCallback callback;
    private final PendingIntent pendingIntent;
    private int remainingSamples;

    SingleLocationRequest(int id, int samples, boolean motionChange, TSLocationCallback callback, PendingIntent pendingIntent) {
        this.id = id;
        this.remainingSamples = samples;
        this.motionChange = motionChange;
        this.callback = callback;
        this.pendingIntent = pendingIntent;
    }

    public int getId() {
        return id;
    }

    boolean isMotionChange() {
        return motionChange;
    }

    TSLocationCallback getCallback() {
        return callback;
    }

    PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * Counts one received sample; true when it was the last one asked for.
     */
    synchronized boolean receivedLast() {
        // The decrement happens first: with 3 samples the third call returns true, and a starting
        // count of 0 or less is done on the first call. Synchronized so that concurrent deliveries
        // each count once.
        return --remainingSamples <= 0;
    }
}
