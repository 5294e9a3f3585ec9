/*
 * Validates geofence descriptions given as JSON and stores them as rows of
 * LocationDatabaseOpener's geofence table, keyed by identifier. Each create call first clears the
 * shared errors list. validate then turns one JSON object into row values or appends messages, and
 * store replaces any row with the same identifier inside a transaction. Reads hydrate rows back
 * into TSGeofence objects, and allWithinRadius ranks them by distance from a point. All public
 * methods lock this singleton, so the errors list and multi-step writes are never interleaved
 * across threads.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofences kept in {@link LocationDatabaseOpener}'s database, in its GEOFENCE_TABLE.
 */
public class GeofenceDAO {
    /**
     * Column names and JSON keys are the same strings, so validate both reads and writes through
     * one constant.
     */
    private static final String IDENTIFIER = "identifier";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String RADIUS = "radius";
    private static final String NOTIFY_ON_ENTRY = "notifyOnEntry";
    private static final String NOTIFY_ON_EXIT = "notifyOnExit";
    private static final String NOTIFY_ON_DWELL = "notifyOnDwell";
    private static final String LOITERING_DELAY = "loiteringDelay";
    private static final String EXTRAS = "extras";

    private static GeofenceDAO instance;

    private final Context context;
    /**
     * Messages from the latest create call; validate, store and create(JSONArray) append to it,
     * and getErrors reads it.
     */
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    /**
     * Obtained through the opener's singleton on every call rather than cached here.
     */
    private SQLiteDatabase db() {
        return LocationDatabaseOpener.getInstance(context).getWritableDatabase();
    }

    /**
     * What was wrong with the geofences the last create call refused.
     */
    public synchronized List<String> getErrors() {
        // Returns a copy, so callers cannot change the list and later create calls do not alter
        // what they already got.
        return new ArrayList<>(errors);
    }

    public synchronized int count() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db(), LocationDatabaseOpener.GEOFENCE_TABLE);
    }

    /**
     * Checks and stores one geofence, replacing any with the same identifier.
     */
    public synchronized boolean create(JSONObject params) {
        // Cleared first, so getErrors reflects only this geofence; a null from validate means
        // messages were added and nothing is written.
        errors.clear();
        ContentValues values = validate(params);
        return values != null && store(db(), values);
    }

    /**
     * Stores each valid geofence of the array; returns how many were stored.
     */
    public synchronized long create(JSONArray geofences) {
        errors.clear();
        // One outer transaction wraps the store of every element, so the rows are committed
        // together at the final endTransaction.
        SQLiteDatabase db = db();
        long created = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject params = geofences.optJSONObject(i);
                // Elements that are not objects (numbers, strings, null) are skipped with a
                // message and do not stop the loop. For example, [valid, 5, an object without
                // radius] stores one geofence, returns 1 and leaves two messages.
                if (params == null) {
                    errors.add("Geofence " + i + " is not an object");
                } else {
                    ContentValues values = validate(params);
                    if (values != null && store(db, values)) {
                        created++;
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return created;
    }

    public synchronized boolean destroy(String identifier) {
        // True only when a row with this identifier existed and was removed.
        return db().delete(LocationDatabaseOpener.GEOFENCE_TABLE, IDENTIFIER + " = ?", new String[]{identifier}) > 0;
    }

    public synchronized void destroyAll() {
        db().delete(LocationDatabaseOpener.GEOFENCE_TABLE, null, null);
    }

    /**
     * The stored geofences whose centre lies within radius metres of the point, nearest first.
     */
    public synchronized List<TSGeofence> allWithinRadius(float radius, double latitude, double longitude, int limit) {
        // Keys are TSGeofence instances; each row is hydrated into a new object, so two rows never
        // share a key.
        final Map<TSGeofence, Float> distances = new HashMap<>();
        // One-slot array that Location.distanceBetween fills with the distance in metres.
        float[] distance = new float[1];
        // Every row is read and measured in Java, because the query has no filter on position.
        Cursor c = db().query(LocationDatabaseOpener.GEOFENCE_TABLE, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                TSGeofence geofence = hydrate(c);
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                // The bound is inclusive: a centre exactly radius metres away is kept.
                if (distance[0] <= radius) {
                    distances.put(geofence, distance[0]);
                }
            }
        } finally {
            c.close();
        }
        List<TSGeofence> found = new ArrayList<>(distances.keySet());
        // Sorts by the distance recorded for each geofence, nearest first.
        Collections.sort(found, new Comparator<TSGeofence>() {
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // Keeps the nearest limit entries. For example, radius 500 with centres at 40, 120 and 800
        // m and limit 1: the 800 m one fails the radius test and the result is the 40 m one. A
        // limit of 0 gives an empty list.
        return (found.size() > limit) ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    /**
     * The geofence's row values, or null with what is wrong added to the errors.
     */
    private ContentValues validate(JSONObject params) {
        // A missing or empty identifier is refused at once, before any other check, because every
        // later message is prefixed with the identifier.
        String identifier = params.optString(IDENTIFIER, "");
        if (identifier.isEmpty()) {
            errors.add("Geofence needs an identifier");
            return null;
        }
        // optDouble yields NaN for a missing or non-numeric value; NaN fails both comparisons in
        // the negated range tests below, so a missing latitude, longitude or radius is reported as
        // invalid.
        double latitude = params.optDouble(LATITUDE);
        double longitude = params.optDouble(LONGITUDE);
        double radius = params.optDouble(RADIUS);
        // The notify flags default to false and loiteringDelay to 0 when absent.
        boolean entry = params.optBoolean(NOTIFY_ON_ENTRY, false);
        boolean exit = params.optBoolean(NOTIFY_ON_EXIT, false);
        boolean dwell = params.optBoolean(NOTIFY_ON_DWELL, false);
        int loiteringDelay = params.optInt(LOITERING_DELAY, 0);
        // When called from create(JSONArray), the list already holds earlier elements' messages,
        // so only the messages added after this count decide rejection.
        int before = errors.size();
        if (!(latitude >= -90 && latitude <= 90)) errors.add(identifier + ": latitude must be from -90 to 90");
        if (!(longitude >= -180 && longitude <= 180)) errors.add(identifier + ": longitude must be from -180 to 180");
        // The radius must be strictly positive, so 0 or a missing radius is refused.
        if (!(radius > 0)) errors.add(identifier + ": radius must be above 0");
        // At least one transition must be on, so a stored geofence always builds with a nonzero
        // transition mask.
        if (!(entry || exit || dwell)) errors.add(identifier + ": notify on entry, exit or dwell");
        if (loiteringDelay < 0) errors.add(identifier + ": loiteringDelay must not be negative");
        // An extras key holding a non-object, such as a string or an array, is refused; an absent
        // key is accepted.
        if (params.has(EXTRAS) && params.optJSONObject(EXTRAS) == null) errors.add(identifier + ": extras must be an object");
        // All checks run before the decision, so one call reports every problem of this geofence.
        if (errors.size() > before) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(IDENTIFIER, identifier);
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        values.put(RADIUS, radius);
        // Booleans are stored as 1 or 0, and hydrate reads them back as == 1.
        values.put(NOTIFY_ON_ENTRY, entry ? 1 : 0);
        values.put(NOTIFY_ON_EXIT, exit ? 1 : 0);
        values.put(NOTIFY_ON_DWELL, dwell ? 1 : 0);
        values.put(LOITERING_DELAY, loiteringDelay);
        JSONObject extras = params.optJSONObject(EXTRAS);
        // Extras are stored as JSON text; without the key, no extras value is put in the row.
        if (extras != null) values.put(EXTRAS, extras.toString());
        return values;
    }

    /**
     * Replaces by identifier: the old row is deleted and the new one inserted within one
     * transaction.
     */
    private boolean store(SQLiteDatabase db, ContentValues values) {
        String identifier = values.getAsString(IDENTIFIER);
        db.beginTransaction();
        try {
            db.delete(LocationDatabaseOpener.GEOFENCE_TABLE, IDENTIFIER + " = ?", new String[]{identifier});
            long rowId = db.insert(LocationDatabaseOpener.GEOFENCE_TABLE, null, values);
            // insert returns -1 on failure; returning before setTransactionSuccessful means
            // endTransaction does not commit the delete either.
            if (rowId < 0) {
                errors.add(identifier + ": not stored");
                return false;
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    private TSGeofence hydrate(Cursor c) {
        JSONObject extras = null;
        // A null column means no extras; text that fails to parse is logged, and the geofence is
        // still built, with null extras.
        String extrasText = c.getString(c.getColumnIndexOrThrow(EXTRAS));
        if (extrasText != null) {
            try {
                extras = new JSONObject(extrasText);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        return new TSGeofence(
                c.getString(c.getColumnIndexOrThrow(IDENTIFIER)),
                c.getDouble(c.getColumnIndexOrThrow(LATITUDE)),
                c.getDouble(c.getColumnIndexOrThrow(LONGITUDE)),
                c.getFloat(c.getColumnIndexOrThrow(RADIUS)),
                c.getInt(c.getColumnIndexOrThrow(NOTIFY_ON_ENTRY)) == 1,
                c.getInt(c.getColumnIndexOrThrow(NOTIFY_ON_EXIT)) == 1,
                c.getInt(c.getColumnIndexOrThrow(NOTIFY_ON_DWELL)) == 1,
                c.getInt(c.getColumnIndexOrThrow(LOITERING_DELAY)),
                extras);
    }
}
