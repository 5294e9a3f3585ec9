/*
 * Handles the location, heartbeat and stop-timeout intents delivered to this service, processing
 * each in turn on the IntentService worker thread. onHandleIntent first checks that Settings are
 * loaded and valid. If they are not loaded, it cancels the pending intent or alarm that delivered
 * the intent and stops. Otherwise it routes by action: onLocation tags each location with battery
 * metadata from getMetaData, a request id and a UUID, then posts one of three result types on the
 * default EventBus. Heartbeat and stop-timeout intents become events only while tracking is
 * enabled.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.applyCipherA(Constants.applyCipherB(""));

    public static final float MINIMUM_ACCURACY = 1000.0f;
    public static final String EVENT_LOCATION           = Constants.applyCipherA(Constants.applyCipherB(""));
    public static final String EVENT_WATCH_POSITION     = Constants.applyCipherA(Constants.applyCipherB(""));
    public static final String EVENT_STOP_TIMEOUT       = Constants.applyCipherA(Constants.applyCipherB(""));
    public static final String EVENT_HEARTBEAT          = Constants.applyCipherA(Constants.applyCipherB(""));

    /**
     * A rebuilt PendingIntent matches an existing one only when its request code is the same, so
     * the cancel branch of onHandleIntent depends on these values.
     */
    public static final int LOCATION_REQUEST_CODE       = 1;
    public static final int HEARTBEAT_REQUEST_CODE      = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE   = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.applyCipherA(Constants.applyCipherB("")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Without loaded settings the service cannot act on the delivery, so it stops further
        // deliveries of this kind and exits.
        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.applyCipherA(Constants.applyCipherB(""))));
            int requestCode = 0;

            // For location actions the request code is carried in the action itself. Splitting on
            // a fixed separator, a result such as [prefix, 7] gives code 7, while a single part
            // falls back to LOCATION_REQUEST_CODE 1. The second part must parse as an integer.
            if (action.toLowerCase().contains(Constants.applyCipherA(Constants.applyCipherB("")))) {
                String[] parts = action.split(Constants.applyCipherA(Constants.applyCipherB("")));
                int locationRequestCode = LOCATION_REQUEST_CODE;
                if (parts.length > 1) {
                    locationRequestCode = Integer.valueOf(parts[1]);
                }
                // getService with the same code and intent returns the matching PendingIntent, and
                // cancel() invalidates it so that later deliveries through it stop.
                PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), locationRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pIntent.cancel();
            } else {
                if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
                    requestCode = WATCH_POSITION_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
                    requestCode = STOP_TIMEOUT_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
                    requestCode = HEARTBEAT_REQUEST_CODE;
                }
                // requestCode stays 0 for unrecognised actions, which skips the cancel. Otherwise
                // the alarm matching this code and intent is removed from the AlarmManager.
                if (requestCode > 0) {
                    PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
                    alarmManager.cancel(pIntent);
                }
            }
            stopSelf();
            return;
        }
        // Invalid settings also end the service, but here no pending delivery is cancelled.
        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
            return;
        }
        // The BackgroundGeolocation singleton is obtained with this service and intent before any
        // handler posts to the bus.
        BackgroundGeolocation.getInstance(this, intent);

        // The location branch matches either an action containing a fixed substring or one exact
        // action. Actions that match no branch are ignored.
        if (action.toLowerCase().contains(Constants.applyCipherA(Constants.applyCipherB(""))) || action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.applyCipherA(Constants.applyCipherB("")))) {
            onHeartbeat(intent);
        }
    }

    /**
     * As in the activity service, a posted event with no subscriber stops this service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.applyCipherA(Constants.applyCipherB(""))));
        stopSelf();
    }

    private void onLocation(Intent intent) {
        // Availability and results are checked separately because an intent may carry either one
        // without the other.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            // Log whether location is available, ie user has not put device in "Airplane" mode, or disabled wifi + location services.
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants.applyCipherA(Constants.applyCipherB("")) + locationAvailability.isLocationAvailable()));
        }
        if (LocationResult.hasResult(intent)) {
            StringBuffer msg = new StringBuffer();
            msg.append(TSLog.header(Constants.applyCipherA(Constants.applyCipherB("")) + intent.getAction()));

            // requestId is parsed from the action the same way as the request code in
            // onHandleIntent. It stays null when the action has only one part, which later selects
            // the watch path or the plain result path.
            Integer requestId = null;
            String action = intent.getAction();
            if (action != null) {
                String[] parts = action.split(Constants.applyCipherA(Constants.applyCipherB("")));
                if (parts.length > 1) {
                    requestId = Integer.valueOf(parts[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);
            // Battery metadata is read once per intent and shared by every location in the batch.
            Bundle meta = LocationService.getMetaData(this);
            Float batteryLevel = meta.getFloat(Constants.applyCipherA(Constants.applyCipherB("")));
            Boolean batteryIsCharging = meta.getBoolean(Constants.applyCipherA(Constants.applyCipherB("")));
            for(Location location : result.getLocations()) {
                // Age of the fix in milliseconds, made absolute so that a fix stamped slightly in
                // the future still gives a positive value. It is only logged.
                long timeDiff = Math.abs(System.currentTimeMillis() - location.getTime());
                Bundle extras = location.getExtras();
                // getExtras can return null, so a new Bundle is created and setExtras below
                // attaches it. Without that step the tags would be lost for locations that had no
                // extras.
                if (extras == null) {
                    extras = new Bundle();
                }
                if (requestId != null) {
                    extras.putInt(Constants.applyCipherA(Constants.applyCipherB("")), requestId);
                }

                extras.putFloat(Constants.applyCipherA(Constants.applyCipherB("")), batteryLevel);
                extras.putBoolean(Constants.applyCipherA(Constants.applyCipherB("")), batteryIsCharging);
                // Each location gets its own random UUID, even within one batch.
                extras.putString(Constants.applyCipherA(Constants.applyCipherB("")), UUID.randomUUID().toString());

                msg.append(TSLog.boxRow(Constants.applyCipherA(Constants.applyCipherB("")) + location.toString() + Constants.applyCipherA(Constants.applyCipherB("")) + timeDiff + Constants.applyCipherA(Constants.applyCipherB(""))));
                location.setExtras(extras);
            }
            TSLog.logger.debug(msg.toString());

            // Posting priority: a request id yields a SingleLocationResult, and an exact match of
            // the action with a fixed string yields a WatchPositionResult, both carrying only the
            // last location. Anything else posts the whole LocationResult.
            if (requestId != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestId, result.getLastLocation()));
            } else if (Constants.applyCipherA(Constants.applyCipherB("")).equalsIgnoreCase(action)) {
                EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
            } else {
                EventBus.getDefault().post(result);
            }
        }
    }

    /**
     * Read the sticky battery broadcast and grab some extra meta-data: battery level and charging state
     */
    public static Bundle getMetaData(Context context) {
        // The defaults of -1 and false are stored when there is no sticky battery broadcast or it
        // lacks the level extra, so both keys are always present in the returned Bundle.
        Bundle extras = new Bundle();
        float batteryLevel = -1;
        boolean isCharging = false;

        // Registering a null receiver subscribes to nothing. It only returns the current sticky
        // broadcast, or null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Constants.applyCipherA(Constants.applyCipherB(""))));
        if (intent != null && intent.hasExtra(Constants.applyCipherA(Constants.applyCipherB("")))) {
            // Level is divided by scale, so 45 over 100 gives 0.45. A missing scale makes the
            // divisor -1.
            batteryLevel = ((float) intent.getIntExtra(Constants.applyCipherA(Constants.applyCipherB("")), -1) /
                    (float) intent.getIntExtra(Constants.applyCipherA(Constants.applyCipherB("")), -1));

            // A full battery counts as charging too, so a plugged-in device at 100 percent reports
            // true.
            int status = intent.getIntExtra(Constants.applyCipherA(Constants.applyCipherB("")), -1);
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        extras.putFloat(Constants.applyCipherA(Constants.applyCipherB("")), batteryLevel);
        extras.putBoolean(Constants.applyCipherA(Constants.applyCipherB("")), isCharging);

        return extras;
    }

    private void onHeartbeat(Intent intent) {
        // A heartbeat that arrives while tracking is disabled ends the service without posting.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.applyCipherA(Constants.applyCipherB("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * Called when the delayed stop-timeout alarm fires
     */
    private void onStopTimeout(Intent intent) {
        // Same enabled check as onHeartbeat: a disabled tracker posts no StopTimeoutEvent and the
        // service stops.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
