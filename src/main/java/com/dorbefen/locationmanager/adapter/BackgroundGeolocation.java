/*
 * Central singleton that connects the Play services client to TSLocationManager and
 * GeofenceManager, and passes Android signals on to EventBus. Its constructor loads Settings and
 * builds the client with the location and activity-recognition APIs. It hands the client to a new
 * TSLocationManager, registers a providers-changed receiver and an activity counter, and only then
 * starts the asynchronous connect. A successful connect is announced as
 * GooglePlayServicesConnectedEvent. Activity recognition and the geofence manager are set up
 * lazily on first request, and onDestroyService stops whichever of them exist. Static helpers
 * share a lazily built SQLiteLocationDAO and ToneGenerator across the process.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's facade, one per application: it holds the Play services client, the location and
 * geofence managers, and tells the services about provider changes and the app's activities.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Prefix that getBroadcastAction joins to an event name.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.dorbefen.locationmanager.event.";
    /**
     * Activity-recognition interval in milliseconds, so updates are asked for every 10 seconds.
     */
    private static final long ACTIVITY_UPDATE_INTERVAL = 10000L;
    /**
     * Fixed request code for the PendingIntent that delivers activity updates to
     * ActivityRecognitionService.
     */
    private static final int ACTIVITY_REQUEST_CODE = 5;
    /**
     * Length of one debug tone in milliseconds.
     */
    private static final int TONE_DURATION = 1000;

    /**
     * Process-wide instance, created by the first getInstance call and never replaced afterwards.
     */
    private static BackgroundGeolocation instance;
    private static SQLiteLocationDAO locationDAO;
    private static ToneGenerator toneGenerator;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    private final TSLocationManager locationManager;
    private GeofenceManager geofenceManager;
    private PendingIntent activityIntent;
    /**
     * Activities created minus activities destroyed, counted by ActivityTracker under this
     * object's lock; it stays 0 when no tracker is registered.
     */
    private int activeActivities = 0;

    /**
     * Builds the instance lazily under the class lock, always from the application context, so the
     * singleton never keeps the Activity or Service that first asked for it.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        Settings.load(context);

        // This object is both the connection listener and the failure listener, so the three
        // callbacks below receive every connection outcome.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The manager gets the client before connect() is called; until onConnected fires, its
        // requests run into the IllegalStateException paths that report
        // ERROR_LOCATION_UNAVAILABLE.
        locationManager = new TSLocationManager(context, googleApiClient);

        // The receiver reads the provider state again on each broadcast instead of relying on the
        // intent's extras.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Location counts as enabled when either provider is on: GPS off with network on
                // posts true, and both off posts false.
                boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                EventBus.getDefault().post(new LocationProviderChangeEvent(enabled));
            }
        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // getInstance passes the application context, which is normally the Application; if it is
        // not, no tracker is registered and isMainActivityActive stays false.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        // Connect is started last, after the receiver and the tracker are already in place.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        TSLog.logger.info(TSLog.ok("Google Play services connected"));
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        TSLog.logger.warn(TSLog.warn("Google Play services connection suspended: " + cause));
    }

    /**
     * Only logged with the result's details; no event is posted.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        TSLog.logger.error(TSLog.error("Google Play services connection failed: " + result));
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Built on first use under this object's lock; onDestroyService stops it only if this getter
     * has already created it.
     */
    public synchronized GeofenceManager getGeofenceManager() {
        if (geofenceManager == null) {
            geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        }
        return geofenceManager;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Asks the client for activity updates, delivered to ActivityRecognitionService.
     */
    public synchronized void requestActivityUpdates() {
        // The PendingIntent is made once and kept, so the same one is later passed to
        // removeActivityUpdates and cancelled in onDestroyService.
        if (activityIntent == null) {
            Intent intent = new Intent(context, ActivityRecognitionService.class);
            activityIntent = PendingIntent.getService(context, ACTIVITY_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // A client that is not connected (IllegalStateException) or a missing permission
        // (SecurityException) is logged and swallowed; the caller gets no signal.
        try {
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_UPDATE_INTERVAL, activityIntent);
        } catch (IllegalStateException | SecurityException e) {
            TSLog.logger.error(TSLog.error("Activity updates failed: " + e.getMessage()), e);
        }
    }

    /**
     * True while the tracker has seen more activities created than destroyed; the count is not
     * tied to any particular activity.
     */
    public synchronized boolean isMainActivityActive() {
        return activeActivities > 0;
    }

    /**
     * Stops location and activity updates and geofence monitoring.
     */
    public synchronized void onDestroyService() {
        // Stops continuous updates only; open single requests in TSLocationManager are left as
        // they are.
        locationManager.stopUpdatingLocation();
        if (activityIntent != null) {
            // Removal needs a connected client, but the intent is cancelled either way; clearing
            // the field lets a later requestActivityUpdates build a fresh one.
            if (googleApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityIntent);
            }
            activityIntent.cancel();
            activityIntent = null;
        }
        // Only stopped if getGeofenceManager has created it, so this call never builds a manager.
        if (geofenceManager != null) {
            geofenceManager.stop();
        }
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    /**
     * Boot start and scheduled start take the same path: both just start
     * BackgroundGeolocationService.
     */
    public void startOnBoot() {
        startService();
    }

    public void startOnSchedule() {
        startService();
    }

    /**
     * Stops the same service that startOnSchedule and startOnBoot start.
     */
    public void stopOnSchedule() {
        context.stopService(new Intent(context, BackgroundGeolocationService.class));
    }

    private void startService() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    /**
     * Shared store, built lazily from the application context under the class lock; it does not
     * depend on the facade instance, so callers can get it without calling getInstance.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * The broadcast action under which the library announces the named event.
     */
    public static String getBroadcastAction(String event) {
        return BROADCAST_ACTION_PREFIX + event;
    }

    /**
     * Plays the ToneGenerator tone when the debug setting is on.
     */
    public static synchronized void debugTone(int tone) {
        // Returns at once when debug is off, so no ToneGenerator is created until then; once
        // built, it is kept and reused for every tone at full notification-stream volume for
        // TONE_DURATION ms.
        if (!Settings.getDebug()) {
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(tone, TONE_DURATION);
    }

    /**
     * Posted by a caller to change pace; the tracking service answers through the callback.
     */
    public static class ChangePaceTask {
        /**
         * Both values are fixed at construction and carried unchanged to whoever receives the
         * task.
         */
        private final boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Posted when the app's last activity is destroyed.
     */
    public static class ActivityDestroyed {
    }

    /**
     * Only creation and destruction change the count; the five empty callbacks below are there
     * because the interface requires them.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Uses the outer instance's monitor, the same one isMainActivityActive holds, so a
            // read never sees the count half-updated.
            synchronized (BackgroundGeolocation.this) {
                activeActivities++;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            boolean last;
            // The zero test is made inside the lock, but the post happens outside it, so EventBus
            // subscribers do not run while the facade is locked. For example, two activities
            // created and then both destroyed give one post, on the second destroy.
            synchronized (BackgroundGeolocation.this) {
                activeActivities--;
                last = (activeActivities == 0);
            }
            if (last) {
                EventBus.getDefault().post(new ActivityDestroyed());
            }
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
