/*
 * Holds the geofences switched on and the identifiers switched off, and renders them as JSON for
 * listeners. The lists are kept as passed, not copied, so later changes made by the creator show
 * through.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences turned on (now monitored) and the identifiers turned off; both empty when all
 * monitoring stops.
 */
public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent() {
        this(new ArrayList<TSGeofence>(), new ArrayList<String>());
    }

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        this.on = on;
        this.off = off;
    }

    /**
     * Output shape: {"on": [geofence JSON...], "off": [identifiers...]}; the no-argument event
     * gives {"on": [], "off": []}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray onJson = new JSONArray();
        for (TSGeofence geofence : on) {
            onJson.put(geofence.toJson());
        }
        try {
            json.put("on", onJson);
            json.put("off", new JSONArray(off));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
