/*
 * Keeps a bounded set of stored geofences registered with Google Play Services geofencing, chosen
 * by distance from the latest known location. Location updates, configuration events and a
 * debounced refresh after create or destroy all end in evaluate. It asks the DAO for up to 100
 * geofences within the proximity radius, compares them with activeIds, unregisters stale ones, and
 * registers new ones under one PendingIntent aimed at GeofenceService. It then notifies callbacks
 * and sends a broadcast. Nothing is evaluated until start sets monitoring, and state is touched
 * from the caller's thread, the EventBus async thread and an AsyncTask.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade to manage source geofences AND filtered geofences which are actually monitored.
 * The source geofences are stored in an sqlite database.  This class queries that table for the geofences
 * within geofenceProximityRadius and monitors those with Android Google Location Services.
 *
 */
public class GeofenceManager {
    /**
     * Created lazily by getInstance; later calls return this same instance whatever context or
     * client they pass.
     */
    private static GeofenceManager instance = null;

    private static String tag = TSGeofence.decode(TSGeofence.decodeAlt(""));
    /**
     * Passed as the row limit to allWithinRadius on every evaluation, so one pass registers at
     * most this many new geofences.
     */
    private static int maxGeofences = 100;
    /**
     * Base in milliseconds: locationInterval becomes 30000 ms and debounceDelay 250 ms.
     */
    private static long defaultInterval = 1000L;

    /**
     * Most recent location seen; refresh, reevaluate and RefreshRunnable re-run evaluate against
     * it.
     */
    private Location lastLocation;
    /**
     * Timestamp of the location last passed to evaluate, not of the last update, so throttling
     * measures time since the last evaluation.
     */
    private Long lastLocationTime;
    /**
     * Holds the isMoving flag of the previous update, so a change in motion state can bypass
     * throttling.
     */
    private boolean inside;
    private boolean initialized;
    /**
     * Cached DAO row count, reloaded only in the constructor and in RefreshRunnable; zero makes
     * onLocationUpdate skip evaluation.
     */
    private int geofenceCount;
    private boolean monitoring;

    private long locationInterval;
    private long debounceDelay;

    private ArrayList<String> ids;
    private Context context;

    private GoogleApiClient apiClient;
    private List<TSGeofencesChangeCallback> callbacks = new ArrayList<>();
    private Handler handler;
    private Runnable refreshTask;

    /**
     * Set on each registration; stopMonitoring uses it to unregister every geofence added with it
     * in one call.
     */
    private PendingIntent pendingIntent;
    /**
     * Identifiers this manager believes are registered with Play Services; evaluate compares query
     * results against it and every access locks on it.
     */
    private List<String> activeIds;
    private String pendingId;

    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        ids = new ArrayList<>();

        this.context = context;
        this.apiClient = apiClient;

        handler = new Handler();

        locationInterval = defaultInterval * 30;
        debounceDelay = defaultInterval / 4;

        // Initial state before start is initiated.
        inside = false;
        monitoring = false;
        initialized = false;

        // Counts rows at construction so onLocationUpdate can skip work when nothing is stored.
        geofenceCount = GeofenceDAO.getInstance(context).count();
        activeIds = new ArrayList<>();

        EventBus eventBus = EventBus.getDefault();
        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!eventBus.isRegistered(this)) { eventBus.register(this); }
    }

    /**
     * ASYNC delivers on an EventBus background thread; reevaluate does nothing until a location
     * has been seen.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(TSGeofence.decode(TSGeofence.decodeAlt("")))) {
            reevaluate();
        }
    }

    /**
     * Clears activeIds and initialized so the next evaluation re-adds every nearby geofence and
     * reports all of them as changed; it does not evaluate by itself.
     */
    public void start() {
        monitoring = true;
        initialized = false;
        activeIds.clear();
    }

    /**
     * Clearing lastLocation stops refresh and reevaluate from evaluating a stale position.
     * Clearing lastLocationTime keeps the first update after a restart from being throttled.
     */
    public void stop() {
        monitoring = false;
        lastLocation = null;
        lastLocationTime = null;
        stopMonitoring();
    }

    /**
     * The refresh resets initialized, so the next event lists every nearby geofence and a new
     * listener receives the full current set.
     */
    public void addCallback(TSGeofencesChangeCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        this.refresh();
    }
    /**
     * Only the one fixed name selects the callback list. The result is the boxed true from
     * List.remove when found, otherwise null.
     */
    public Object removeCallback(String name, Object callback) {
        List list = null;
        if (TSGeofence.decode(TSGeofence.decodeAlt("")).equalsIgnoreCase(name)) {
            list = callbacks;
        }
        if (list == null) {
            return null;
        }
        synchronized (list) {
            if (list.contains(callback)) {
                return list.remove(callback);
            }
            return null;
        }
    }
    public void clearCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    /**
     * The refresh is scheduled before the write; the 250 ms delay lets the write land first. If
     * the identifier is already registered, it is unregistered so the coming evaluation treats it
     * as new and registers the updated definition.
     */
    public void create(JSONObject params, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        scheduleRefresh();

        if (dao.create(params)) {
            synchronized (activeIds) {
                try {
                    String identifier = params.getString(TSGeofence.decode(TSGeofence.decodeAlt("")));
                    if (activeIds.contains(identifier)) {
                        // Currently monitoring, will reset this geofence.
                        List<String> ids = new ArrayList<>();
                        ids.add(identifier);
                        removeGeofences(ids);
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            callback.onSuccess();
        } else {
            // DAO error messages are joined with no separator.
            StringBuffer sb = new StringBuffer();
            for (String err : dao.getErrors()) {
                sb.append(err);
            }
            callback.onFailure(sb.toString());
        }
    }

    /**
     * An empty array fails immediately and schedules no refresh. Otherwise any input identifiers
     * already registered are unregistered so the refresh re-adds them with their new definitions.
     */
    public void createAll(JSONArray geofences, TSCallback callback) {
        if (geofences.length() == 0) {
            callback.onFailure(TSGeofence.decode(TSGeofence.decodeAlt("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        long created = dao.create(geofences);

        if (created > 0) {
            try {
                List<String> monitoredToRemove = new ArrayList<>();
                synchronized (activeIds) {
                    // A JSONException on any element skips removeGeofences entirely, yet success
                    // is still reported below.
                    for (int i = 0; i < geofences.length(); i++) {
                        JSONObject geofence = geofences.getJSONObject(i);
                        String identifier = geofence.getString(TSGeofence.decode(TSGeofence.decodeAlt("")));
                        if (activeIds.contains(identifier)) {
                            monitoredToRemove.add(identifier);
                        }
                    }
                }
                removeGeofences(monitoredToRemove);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.decode(TSGeofence.decodeAlt("")));
        }
        scheduleRefresh();
    }

    /**
     * Does not touch activeIds; the scheduled evaluation no longer finds the geofence nearby,
     * treats its id as stale and unregisters it.
     */
    public void destroy(String identifier, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.decode(TSGeofence.decodeAlt("")) + identifier + TSGeofence.decode(TSGeofence.decodeAlt("")));
        }
        scheduleRefresh();
    }

    /**
     * An empty list deletes every stored geofence. With identifiers, per-id results of destroy are
     * not checked, and failure is reported only if an exception is thrown.
     */
    public void destroyMany(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (identifiers.size() == 0) {
            dao.destroyAll();
            callback.onSuccess();
        } else {
            try {
                for (String identifier : identifiers) {
                    dao.destroy(identifier);
                }
                callback.onSuccess();
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.onFailure(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    private void reset() {

    }

    /**
     * Example: lastLocationTime 100000 and a location at 120000 give a gap of 20000 ms, under
     * 30000, so it is throttled. Evaluation then happens only if isMoving differs from the
     * previous update. When not monitoring, the location is still stored for a later refresh.
     */
    public void onLocationUpdate(Location location, boolean isMoving) {
        if (!monitoring || geofenceCount == 0) {
            lastLocation = location;
            return;
        }

        boolean movingChanged = (isMoving != inside);
        inside = isMoving;

        boolean isThrottled = (lastLocationTime != null && (location.getTime() - lastLocationTime) < locationInterval);
        if (isThrottled && !movingChanged) {
            if (lastLocation == null) {
                lastLocation = location;
                evaluate(location);
            }
        } else {
            evaluate(location);
        }
        lastLocation = location;
    }

    /**
     * Resetting initialized makes the following evaluation report every nearby geofence as
     * changed, not just new ones.
     */
    public void refresh() {
        initialized = false;
        this.reevaluate();
    }

    public void reevaluate() {
        if (lastLocation != null) {
            evaluate(lastLocation);
        }
    }

    /**
     * GeofenceManager 'brains'.
     *
     *  Examines all Geofences within {@link Settings#getGeofenceProximityRadius} of passed-in Location.
     *
     *      1.  Build a List geofences to be monitored named collection "geofences"
     *      2.  Compare this list to the currently actively monitored geofences in "activeGeofences"
     *      3.  Build a List of "stale" geofences which exist in "activeGeofences" but not in "geofences".
     *      4.  For every geofence in "geofences" which is /not/ found in "activeGeofences", add it to the [Geofencing.Request]
     *      5.  Execute Geofencing.Request to add all geofences in #4
     *      6.  Execute Geofencing.Request to remove all stale geofences in #3
     *      7.  Assign activeGeofences to geofences.
     *      8.  Fire "geofenceschange" event.
     *
     */
    private void evaluate(Location location) {
        if (!monitoring) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decode(TSGeofence.decodeAlt(""))));
            return;
        }

        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decode(TSGeofence.decodeAlt(""))));
            return;
        }

        // Recorded before querying so onLocationUpdate throttles from this evaluation.
        lastLocationTime = location.getTime();

        // #1
        // Build new monitoredGeofences
        List<TSGeofence> nearbyGeofences = GeofenceDAO.getInstance(context).allWithinRadius(
                Settings.getGeofenceProximityRadius(),
                location.getLatitude(),
                location.getLongitude(),
                maxGeofences
        );

        List<String> activeGeofenceIdsToRemove = new ArrayList<>();
        // Indexing results by identifier lets each active id be matched in constant time.
        HashMap<String, TSGeofence> map = new HashMap<>();
        for (TSGeofence g : nearbyGeofences) {
            map.put(g.identifier, g);
        }

        // Collection to hold all geofences to fire GeofencesChangeEvent for:  ON and OFF geofences!
        List<TSGeofence> geofencesChanged = new ArrayList<>();
        // If this is geofenceManager's initial evaluation on start(), fire all monitoring geofences
        // as "change" event within "on" param.
        if (!initialized) {
            // Fire "on" event for initial nearby geofences (for initially "stationary" state)
            for (TSGeofence g : nearbyGeofences) {
                // On the first pass after start or refresh, already-registered nearby geofences
                // are reported too, not only new ones.
                geofencesChanged.add(g);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.decode(TSGeofence.decodeAlt("")) + nearbyGeofences.size() + TSGeofence.decode(TSGeofence.decodeAlt("")) + geofenceCount + TSGeofence.decode(TSGeofence.decodeAlt("")) + Settings.getGeofenceProximityRadius() + TSGeofence.decode(TSGeofence.decodeAlt(""))));

        // #2
        synchronized (activeIds) {
            // Example: active {A,B}, nearby {B,C}; B is dropped from the add list, A becomes
            // stale, and only C is registered.
            for (String activeId : activeIds) {
                if (map.containsKey(activeId)) {
                    // Already monitored; no need to add it again.
                    nearbyGeofences.remove(map.get(activeId));
                    sb.append(TSLog.boxRow(TSGeofence.decode(TSGeofence.decodeAlt("")) + activeId));
                } else {
                    // #3
                    activeGeofenceIdsToRemove.add(activeId);
                }
            }
        }

        // #6
        if (activeGeofenceIdsToRemove.size() > 0) {
            // Stale geofences are unregistered before new ones are added.
            removeGeofences(activeGeofenceIdsToRemove);
        }

        // #4
        if (nearbyGeofences.size() > 0) {
            // #5
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

            // Enable initialTriggerEntry (if setting is enabled)
            if (Settings.getGeofenceInitialTriggerEntry()) {
                // INITIAL_TRIGGER_ENTER makes Play Services fire an enter transition immediately
                // for geofences the device is already inside; 0 requests no initial trigger.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }

            for (TSGeofence nearby : nearbyGeofences) {
                // The contains check avoids listing twice a geofence already added on the initial
                // pass.
                if (!geofencesChanged.contains(nearby)) {
                    geofencesChanged.add(nearby);
                }
                synchronized (activeIds) {
                    // Ids are recorded as active before the request is sent.
                    activeIds.add(nearby.identifier);
                }
                sb.append(TSLog.boxRow(TSGeofence.decode(TSGeofence.decodeAlt("")) + nearby.identifier));
                builder.addGeofence(nearby.build());
            }

            GeofencingRequest geofencingRequest = builder.build();

            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // so all registrations share it and deliver transitions to GeofenceService.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.GeofencingApi.addGeofences(
                        apiClient,
                        geofencingRequest,
                        pendingIntent
                );
            } catch (SecurityException e) {
                // Play Services signals a missing location permission with SecurityException.
                TSLog.logger.error(TSLog.error(TSGeofence.decode(TSGeofence.decodeAlt("")) + e.getMessage()), e);
            }

        }

        sb.append(TSGeofence.decode(TSGeofence.decodeAlt("")));
        TSLog.logger.debug(sb.toString());

        // Fire event if we have on/off geofences.
        this.initialized = true;
        // An empty event is dropped only while geofences are stored. Once the count reaches zero,
        // as after deleting them all, an empty event still goes out.
        if ((activeGeofenceIdsToRemove.size() + geofencesChanged.size() == 0) && geofenceCount > 0) {
            return;
        }
        dispatchChange(new GeofencesChangeEvent(geofencesChanged, activeGeofenceIdsToRemove));
    }

    /**
     * Stop all geofence monitoring.
     */
    private void stopMonitoring() {
        // activeIds is always cleared. Play Services removal and clearing pendingIntent happen
        // only when a client is present and connected, and an empty change event is dispatched
        // either way.
        synchronized (activeIds) {
            activeIds.clear();
        }
        if (pendingIntent != null) {
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    TSLog.logger.debug(TSLog.off(TSGeofence.decode(TSGeofence.decodeAlt(""))));
                    LocationServices.GeofencingApi.removeGeofences(
                            apiClient,
                            pendingIntent
                    );
                    pendingIntent = null;
                }
            }
        }
        dispatchChange(new GeofencesChangeEvent());
    }

    /**
     * Updates the local set first, then unregisters by request id; an empty list does nothing.
     */
    private void removeGeofences(List<String> activeGeofenceIdsToRemove) {
        if (activeGeofenceIdsToRemove.size() > 0) {
            synchronized (activeIds) {
                activeIds.removeAll(activeGeofenceIdsToRemove);
            }
            LocationServices.GeofencingApi.removeGeofences(
                    apiClient, activeGeofenceIdsToRemove
            );
        }
    }

    private void dispatchChange(GeofencesChangeEvent event) {
        // Notify registered callbacks.
        List<TSGeofencesChangeCallback> listeners;
        synchronized (callbacks) {
            // Iterating a snapshot lets callbacks add or remove listeners without a
            // ConcurrentModificationException, and keeps the lock free while they run on the
            // evaluating thread.
            listeners = new ArrayList<>(callbacks);
        }
        for (TSGeofencesChangeCallback callback : listeners) {
            callback.onGeofencesChange(event);
        }
        // Broadcast the change.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BackgroundGeolocation.getBroadcastAction(TSGeofence.decode(TSGeofence.decodeAlt(""))));
        // The event travels as a JSON string extra so receivers need not share the event class.
        broadcastIntent.putExtra(TSGeofence.decode(TSGeofence.decodeAlt("")), event.toJson().toString());
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Debounce: each call cancels the pending run and posts again, so several create or destroy
     * calls within 250 ms yield a single refresh. The Handler posts to the Looper of the thread
     * that built the manager.
     */
    private void scheduleRefresh() {
        if (refreshTask != null) {
            this.handler.removeCallbacks(refreshTask);
        } else {
            refreshTask = new RefreshRunnable();
        }
        this.handler.postDelayed(refreshTask, debounceDelay);
    }

    /**
     * Unregisters from EventBus, but the static instance stays, so getInstance still returns this
     * object.
     */
    public void shutdown() {
        this.stop();

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) { eventBus.unregister(this); }
    }

    /**
     * Clears refreshTask so the next scheduleRefresh creates a fresh runnable. It reloads the row
     * count and evaluates inside an AsyncTask rather than on the Handler's thread.
     */
    private class RefreshRunnable implements Runnable{
        @Override
        public void run() {
            if (refreshTask != null) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    geofenceCount = GeofenceDAO.getInstance(context).count();
                    if (monitoring && lastLocation != null) {
                        evaluate(lastLocation);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
