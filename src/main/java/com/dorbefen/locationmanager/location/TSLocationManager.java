/*
 * Runs single location requests and continuous updates through the Play services client, with
 * LocationService as the PendingIntent target. request registers each single request in a map
 * under a fresh id that is also its request code. Results come back on EventBus as
 * SingleLocationResult; the request counts them down and is closed after its last sample. A
 * finished motion-change request starts continuous updates if Settings reports moving, and they
 * stay on until stopUpdatingLocation. Every location received also refreshes lastGoodLocation. The
 * requests map is guarded by its own monitor, while updatesIntent and lastGoodLocation are guarded
 * by this object's monitor.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Asks the Play services client for locations, delivered to {@link LocationService}: single
 * requests (current position, motion-change position), each with a request code of its own, and
 * continuous updates while moving.
 */
public class TSLocationManager {
    /** The client could not serve the request (not connected, or Play services missing). */
    public static final int ERROR_LOCATION_UNAVAILABLE = 1;
    /** The app lacks the location permission. */
    public static final int ERROR_PERMISSION_DENIED = 2;

    /**
     * Continuous updates use this action alone; single requests append ":" and their id, for
     * example ACTION_LOCATION + ":100".
     */
    public static final String ACTION_LOCATION = "com.dorbefen.locationmanager.LOCATION";

    /**
     * 1000 ms between fixes, used by both single and continuous requests, all at high-accuracy
     * priority.
     */
    private static final long UPDATE_INTERVAL = 1000L;
    // Request codes of single requests start past LocationService's own request codes.
    private static int nextRequestId = 100;

    private final Context context;
    private final GoogleApiClient apiClient;
    /**
     * Open single requests by id; close removes each entry exactly once, which makes completion,
     * failure and cancellation mutually exclusive.
     */
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    /**
     * Non-null while continuous updates are requested.
     */
    private PendingIntent updatesIntent;
    private Location lastGoodLocation;

    public TSLocationManager(Context context, GoogleApiClient apiClient) {
        this.context = context.getApplicationContext();
        this.apiClient = apiClient;
        EventBus eventBus = EventBus.getDefault();
        // Registering subscribes onSingleLocationResult and onLocationResult to the default bus.
        if (!eventBus.isRegistered(this)) { eventBus.register(this); }
    }

    /**
     * The latest location received whose accuracy passes LocationService's minimum.
     */
    public synchronized Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    /**
     * Opens a request for the given number of location samples.
     */
    public SingleLocationRequest getCurrentPosition(int samples) {
        // No callback is attached, so the samples only refresh lastGoodLocation.
        return request(samples, false, null);
    }

    /**
     * Opens a request for one location, handed to the callback; while moving, continuous updates
     * follow it.
     */
    public SingleLocationRequest getMotionChangePosition(TSLocationCallback callback) {
        // Asks for one sample with motionChange set; whether continuous updates follow depends on
        // Settings when the sample arrives, not when this is called.
        return request(1, true, callback);
    }

    public void cancelRequest(SingleLocationRequest request) {
        // Cancelling a request that has already finished or failed does nothing, because close
        // finds no entry.
        close(request);
    }

    public synchronized void stopUpdatingLocation() {
        // Nothing to remove when updates are already off, so repeated calls are harmless.
        if (updatesIntent == null) {
            return;
        }
        removeUpdates(updatesIntent);
        updatesIntent = null;
        TSLog.logger.info(TSLog.off("Location updates"));
    }

    private SingleLocationRequest request(int samples, boolean motionChange, TSLocationCallback callback) {
        int id;
        // Uses the class lock because the counter is static and shared by all instances; ids start
        // at 100 and are never reused within a process.
        synchronized (TSLocationManager.class) {
            id = nextRequestId++;
        }
        // Both the action and the request code carry the id, so no two open requests share a
        // PendingIntent and removing one leaves the others running.
        Intent intent = new Intent(context, LocationService.class).setAction(ACTION_LOCATION + ":" + id);
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final SingleLocationRequest request = new SingleLocationRequest(id, samples, motionChange, callback, pendingIntent);
        // Registered before asking the client, so fail and close can find it if the call fails at
        // once.
        synchronized (requests) {
            requests.put(id, request);
        }
        // setMaxUpdates lets the client stop by itself after samples fixes (3 samples means at
        // most three deliveries); close removes the updates anyway.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL)
                .setMaxUpdates(samples)
                .build();
        try {
            // The result callback reports refusals that arrive later; failures thrown right away
            // are caught below.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (!status.isSuccess()) {
                                fail(request, ERROR_LOCATION_UNAVAILABLE, status.toString());
                            }
                        }
                    });
        } catch (IllegalStateException e) {
            fail(request, ERROR_LOCATION_UNAVAILABLE, e.getMessage());
        } catch (SecurityException e) {
            fail(request, ERROR_PERMISSION_DENIED, e.getMessage());
        }
        // Returned even after a failure, by which point it is already closed, so cancelRequest on
        // it does nothing.
        return request;
    }

    private void fail(SingleLocationRequest request, int errorCode, String reason) {
        TSLog.logger.warn(TSLog.warn("Location request " + request.getId() + " failed: " + reason));
        // close succeeds only for the first of competing endings, so the callback gets at most one
        // onError and never one after onLocation.
        if (close(request) && request.getCallback() != null) {
            request.getCallback().onError(errorCode);
        }
    }

    /**
     * Removes an open request; false when it was no longer open.
     */
    private boolean close(SingleLocationRequest request) {
        // Only the map update is locked; removing the updates from the client happens outside the
        // lock.
        synchronized (requests) {
            if (requests.remove(request.getId()) == null) {
                return false;
            }
        }
        removeUpdates(request.getPendingIntent());
        return true;
    }

    private void removeUpdates(PendingIntent pendingIntent) {
        // Removal needs a connected client; the intent is cancelled regardless, so it cannot
        // deliver again.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }
        pendingIntent.cancel();
    }

    /**
     * Called only from onSingleLocationResult; a second call while updates are running does
     * nothing.
     */
    private synchronized void startUpdatingLocation() {
        if (updatesIntent != null) {
            return;
        }
        Intent intent = new Intent(context, LocationService.class).setAction(ACTION_LOCATION);
        // Uses the fixed request code from LocationService rather than a counter id, so the same
        // continuous-updates PendingIntent is matched each time.
        updatesIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL).build();
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, updatesIntent);
            TSLog.logger.info(TSLog.on("Location updates"));
        } catch (IllegalStateException | SecurityException e) {
            TSLog.logger.error(TSLog.error("Location updates failed: " + e.getMessage()), e);
            // Cleared after a thrown failure so that the next motion change can try again.
            updatesIntent = null;
        }
    }

    private synchronized void onLocation(Location location) {
        // Null locations, and fixes less accurate than LocationService.MINIMUM_ACCURACY metres,
        // leave the previous good location in place.
        if (location != null && location.getAccuracy() <= LocationService.MINIMUM_ACCURACY) {
            lastGoodLocation = location;
        }
    }

    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        // Every sample, including those for unknown ids, updates lastGoodLocation first.
        onLocation(result.getLocation());
        SingleLocationRequest request;
        synchronized (requests) {
            request = requests.get(result.getRequestId());
        }
        // The short-circuit order matters: receivedLast counts only samples of open requests, and
        // close runs only on the last one. With 3 samples, the first two deliveries return here
        // and the third closes the request. If close loses to a cancel or a failure, nothing is
        // delivered.
        if (request == null || !request.receivedLast() || !close(request)) {
            return;
        }
        if (request.getCallback() != null) {
            // The callback gets only the final sample, stamped with the moving state Settings
            // reports at that moment.
            request.getCallback().onLocation(new TSLocation(result.getLocation(), Settings.getIsMoving()));
        }
        if (request.isMotionChange() && Settings.getIsMoving()) {
            startUpdatingLocation();
        }
    }

    @Subscribe
    public void onLocationResult(LocationResult result) {
        // Continuous updates only refresh lastGoodLocation with the latest fix of the batch;
        // nothing else is done here.
        onLocation(result.getLastLocation());
    }
}
