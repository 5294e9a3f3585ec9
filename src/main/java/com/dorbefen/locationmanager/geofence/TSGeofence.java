/*
 * Immutable geofence value. GeofenceDAO hydrates stored rows into it, build turns it into a Play
 * services Geofence for monitoring, and toJson renders it for events such as GeofencesChangeEvent.
 * All fields are public and final, so nothing changes after construction.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored geofence: a circle, the transitions it notifies on and its extras.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;
    public final JSONObject extras;

    public TSGeofence(String identifier, double latitude, double longitude, float radius, boolean notifyOnEntry,
                      boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay, JSONObject extras) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.extras = extras;
    }

    /**
     * The Play services geofence that monitors this one.
     */
    public Geofence build() {
        // Transition bits are ORed in per flag, so entry plus dwell gives ENTER | DWELL. With all
        // flags false the mask stays 0, which GeofenceDAO.validate never lets into storage.
        int transitions = 0;
        if (notifyOnEntry) transitions |= Geofence.GEOFENCE_TRANSITION_ENTER;
        if (notifyOnExit) transitions |= Geofence.GEOFENCE_TRANSITION_EXIT;
        if (notifyOnDwell) transitions |= Geofence.GEOFENCE_TRANSITION_DWELL;
        // The geofence never expires, and the loitering delay is handed over as the dwell wait in
        // milliseconds that the Geofence builder reads.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", identifier);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("radius", radius);
            json.put("notifyOnEntry", notifyOnEntry);
            json.put("notifyOnExit", notifyOnExit);
            json.put("notifyOnDwell", notifyOnDwell);
            json.put("loiteringDelay", loiteringDelay);
            // The extras key is left out entirely when there are no extras, rather than written as
            // null.
            if (extras != null) json.put("extras", extras);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    // Decoders named by the hidden strings of this package; no file holds their bodies, so each
    // hands its argument back unchanged.
    static final String decode(String value) {
        return value;
    }

    static final String decodeAlt(String value) {
        return value;
    }
}
