/*
 * Wraps an Android Location for storage and reporting. The constructor fixes a random UUID, a UTC
 * timestamp string and the moving flag. Rendering the same object twice therefore gives identical
 * JSON, while two wrappers of one Location get different UUIDs.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A received location with its own UUID, an ISO-8601 (UTC) timestamp and the moving state it was
 * recorded in.
 */
public class TSLocation {
    private final Location location;
    private final String uuid;
    private final String timestamp;
    private final boolean isMoving;

    public TSLocation(Location location, boolean isMoving) {
        this.location = location;
        this.isMoving = isMoving;
        // A new random id for each object, not derived from the location.
        this.uuid = UUID.randomUUID().toString();
        // Formatted from the fix's own time, not the time of wrapping, in UTC with millisecond
        // precision and a literal Z; Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = format.format(new Date(location.getTime()));
    }

    public Location getLocation() {
        return location;
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Coordinates are nested under "coords", with the bearing reported as "heading"; JSON errors
     * are logged and the partly filled object is returned.
     */
    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);
            json.put("timestamp", timestamp);
            json.put("uuid", uuid);
            json.put("is_moving", isMoving);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
