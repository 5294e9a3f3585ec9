/*
 * Handles the PendingIntent Play Services fires on a geofence transition, on the IntentService
 * worker thread, one intent at a time. It logs the transition label and triggering geofence ids,
 * then adds battery readings from the sticky broadcast to the triggering Location's extras. It
 * posts the GeofencingEvent to the default EventBus for enter, exit and dwell.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Android Google Geofence Service getting invoked on a geofence transition.
 *
 * It logs the transition, attaches extras to the triggering location and posts the incoming
 * {@link GeofencingEvent} to the EventBus.
 */
public class GeofenceService extends IntentService {
    private static final String tag = TSGeofence.decode(TSGeofence.decodeAlt(""));

    public GeofenceService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        BackgroundGeolocation.getInstance(this, intent);
        // An errored event is only logged, and nothing is posted.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decode(TSGeofence.decodeAlt("")) + event.getErrorCode()));
            return;
        }

        String transitionLabel = TSGeofence.decode(TSGeofence.decodeAlt("")); // <-- set by the switch statement below.

        int transition = event.getGeofenceTransition();
        // Any other transition value keeps the default label.
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionLabel = TSGeofence.decode(TSGeofence.decodeAlt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionLabel = TSGeofence.decode(TSGeofence.decodeAlt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transitionLabel = TSGeofence.decode(TSGeofence.decodeAlt(""));
                break;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.decode(TSGeofence.decodeAlt("")) + transitionLabel));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(TSGeofence.decode(TSGeofence.decodeAlt("")));
        // Log the transition details.
        TSLog.logger.info(sb.toString());

        // Attach extras to the triggering location before posting to EventBus.
        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // A Location may carry no extras, so a new Bundle is made; setExtras below stores it back.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(TSGeofence.decode(TSGeofence.decodeAlt("")), TSGeofence.decode(TSGeofence.decodeAlt("")));

        // Read the current sticky broadcast matching the filter (no receiver is registered).
        Intent stickyIntent = this.registerReceiver(null, new IntentFilter(TSGeofence.decode(TSGeofence.decodeAlt(""))));
        if (stickyIntent != null) {
            // The float cast comes before the division so the int quotient stays fractional, e.g.
            // 45 over 100 gives 0.45, not 0.
            float batteryLevel = (float) stickyIntent.getIntExtra(TSGeofence.decode(TSGeofence.decodeAlt("")), -1) / stickyIntent.getIntExtra(TSGeofence.decode(TSGeofence.decodeAlt("")), -1);
            extras.putFloat(TSGeofence.decode(TSGeofence.decodeAlt("")), batteryLevel);

            int state = stickyIntent.getIntExtra(TSGeofence.decode(TSGeofence.decodeAlt("")), -1);
            // A full battery counts as charging, as does one actively charging.
            boolean isCharging = state == BatteryManager.BATTERY_STATUS_CHARGING ||
                    state == BatteryManager.BATTERY_STATUS_FULL;

            extras.putBoolean(TSGeofence.decode(TSGeofence.decodeAlt("")), isCharging);
        }
        location.setExtras(extras);


        // Only enter, exit and dwell reach the EventBus; other values are logged but not posted.
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                // Post to the event-bus.
                EventBus.getDefault().post(event);
                break;
        }

    }
}
