/*
 * Keeps every configuration value in a static table that persists it as text in SharedPreferences.
 * The static block registers each name with its kind and default. load then reads the stored text
 * back through convert, and setConfig converts, stores and persists incoming JSON values, notes
 * which ones changed and posts ConfigChangeEvent. Typed getters read the current values. The
 * private set method writes one value without marking it changed or posting an event. load (or
 * isValid, or the first setConfig) must run first, since preferences stays null until then.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration: one {@link Setting} per name, with its kind, its default
 * ({@code source}) and its {@code current} value. Values persist in SharedPreferences.
 */
public class Settings {
    private static final String PREFERENCES_NAME = "com.dorbefen.locationmanager.settings";

    public static final String URL = "url";
    public static final String AUTO_SYNC = "autoSync";
    public static final String BATCH_SYNC = "batchSync";
    public static final String MAX_BATCH_SIZE = "maxBatchSize";
    public static final String HTTP_METHOD = "method";
    public static final String HTTP_ROOT_PROPERTY = "httpRootProperty";
    public static final String PARAMS = "params";
    public static final String HEADERS = "headers";
    public static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    public static final String LOCATIONS_ORDER_DIRECTION = "locationsOrderDirection";
    public static final String ENABLED = "enabled";
    public static final String IS_MOVING = "isMoving";
    public static final String SCHEDULER_ENABLED = "schedulerEnabled";
    public static final String SCHEDULE = "schedule";
    public static final String STOP_ON_TERMINATE = "stopOnTerminate";
    public static final String START_ON_BOOT = "startOnBoot";
    public static final String FOREGROUND_SERVICE = "foregroundService";
    public static final String NOTIFICATION_PRIORITY = "notificationPriority";
    public static final String NOTIFICATION_TITLE = "notificationTitle";
    public static final String NOTIFICATION_TEXT = "notificationText";
    public static final String NOTIFICATION_COLOR = "notificationColor";
    public static final String NOTIFICATION_SMALL_ICON = "notificationSmallIcon";
    public static final String NOTIFICATION_LARGE_ICON = "notificationLargeIcon";
    public static final String HEARTBEAT_INTERVAL = "heartbeatInterval";
    public static final String STOP_TIMEOUT = "stopTimeout";
    public static final String STOP_AFTER_ELAPSED_MINUTES = "stopAfterElapsedMinutes";
    public static final String STOP_ON_STATIONARY = "stopOnStationary";
    public static final String STATIONARY_RADIUS = "stationaryRadius";
    public static final String TRIGGER_ACTIVITIES = "triggerActivities";
    public static final String DISABLE_STOP_DETECTION = "disableStopDetection";
    public static final String MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE = "minimumActivityRecognitionConfidence";
    public static final String DEBUG = "debug";
    public static final String GEOFENCE_PROXIMITY_RADIUS = "geofenceProximityRadius";
    public static final String GEOFENCE_INITIAL_TRIGGER_ENTRY = "geofenceInitialTriggerEntry";

    /**
     * The map keeps insertion order, so load, getState and print all walk the settings in
     * registration order. Lookups by an unregistered name return null.
     */
    private static final Map<String, Setting> settings = new LinkedHashMap<>();
    /**
     * This holds only the names changed by the most recent setConfig. It is cleared at the start
     * of each setConfig and on every load.
     */
    private static final Set<String> changedNames = new HashSet<>();
    /**
     * This stays null until load runs. Until then, set changes values in memory only.
     */
    private static SharedPreferences preferences;
    private static boolean loaded = false;

    static {
        add(URL, Setting.KIND_STRING, "");
        add(AUTO_SYNC, Setting.KIND_BOOLEAN, true);
        add(BATCH_SYNC, Setting.KIND_BOOLEAN, false);
        add(MAX_BATCH_SIZE, Setting.KIND_INTEGER, -1);
        add(HTTP_METHOD, Setting.KIND_STRING, "POST");
        add(HTTP_ROOT_PROPERTY, Setting.KIND_STRING, "location");
        add(PARAMS, Setting.KIND_JSON_OBJECT, new JSONObject());
        add(HEADERS, Setting.KIND_JSON_OBJECT, new JSONObject());
        add(MAX_RECORDS_TO_PERSIST, Setting.KIND_INTEGER, -1);
        add(LOCATIONS_ORDER_DIRECTION, Setting.KIND_STRING, "ASC");
        add(ENABLED, Setting.KIND_BOOLEAN, false);
        add(IS_MOVING, Setting.KIND_BOOLEAN, false);
        add(SCHEDULER_ENABLED, Setting.KIND_BOOLEAN, false);
        add(SCHEDULE, Setting.KIND_JSON_ARRAY, new JSONArray());
        add(STOP_ON_TERMINATE, Setting.KIND_BOOLEAN, true);
        add(START_ON_BOOT, Setting.KIND_BOOLEAN, false);
        add(FOREGROUND_SERVICE, Setting.KIND_BOOLEAN, false);
        add(NOTIFICATION_PRIORITY, Setting.KIND_INTEGER, 0);
        add(NOTIFICATION_TITLE, Setting.KIND_STRING, "");
        add(NOTIFICATION_TEXT, Setting.KIND_STRING, "");
        add(NOTIFICATION_COLOR, Setting.KIND_STRING, "");
        add(NOTIFICATION_SMALL_ICON, Setting.KIND_STRING, "");
        add(NOTIFICATION_LARGE_ICON, Setting.KIND_STRING, "");
        add(HEARTBEAT_INTERVAL, Setting.KIND_INTEGER, -1);
        add(STOP_TIMEOUT, Setting.KIND_LONG, 5L);
        add(STOP_AFTER_ELAPSED_MINUTES, Setting.KIND_INTEGER, 0);
        add(STOP_ON_STATIONARY, Setting.KIND_BOOLEAN, false);
        add(STATIONARY_RADIUS, Setting.KIND_FLOAT, 25f);
        // By default, these five DetectedActivity types form the trigger list that
        // getTriggerActivities returns.
        add(TRIGGER_ACTIVITIES, Setting.KIND_JSON_ARRAY, new JSONArray()
                .put(DetectedActivity.IN_VEHICLE)
                .put(DetectedActivity.ON_BICYCLE)
                .put(DetectedActivity.ON_FOOT)
                .put(DetectedActivity.RUNNING)
                .put(DetectedActivity.WALKING));
        add(DISABLE_STOP_DETECTION, Setting.KIND_BOOLEAN, false);
        add(MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE, Setting.KIND_INTEGER, 75);
        add(DEBUG, Setting.KIND_BOOLEAN, false);
        add(GEOFENCE_PROXIMITY_RADIUS, Setting.KIND_INTEGER, 1000);
        add(GEOFENCE_INITIAL_TRIGGER_ENTRY, Setting.KIND_BOOLEAN, true);
    }

    /**
     * A second add with the same name would replace the earlier entry in place, keeping its first
     * position.
     */
    private static void add(String name, int kind, Object source) {
        settings.put(name, new Setting(name, kind, source));
    }

    /**
     * Reads the persisted values into the current ones; a setting never persisted takes its default.
     */
    public static synchronized void load(Context context) {
        // The application context is used so that the preferences handle does not hold on to a
        // shorter-lived context passed in.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Setting setting : settings.values()) {
            Object value = setting.source;
            // Every value is persisted as its String.valueOf text, so it is always read as a
            // string and rebuilt to its kind by convert.
            String stored = preferences.getString(setting.name, null);
            if (stored != null) {
                try {
                    // If the stored text does not parse (for example "abc" for an integer), the
                    // error is logged and the default from source is used instead.
                    value = convert(setting.kind, stored);
                } catch (JSONException | NumberFormatException e) {
                    TSLog.logger.error(TSLog.error("Invalid stored setting " + setting.name + ": " + stored), e);
                }
            }
            setting.setCurrent(value);
        }
        // A reload is not a change, so whatever the previous setConfig recorded is discarded.
        changedNames.clear();
        loaded = true;
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads the settings when that has not happened yet; true when they are loaded and usable.
     */
    public static synchronized boolean isValid(Context context) {
        // With a null context, a load that has not happened yet cannot run, so the method returns
        // false instead.
        if (!loaded && context != null) {
            load(context);
        }
        return loaded;
    }

    /**
     * Applies a configuration (setting names to values): sets and persists each value, records
     * the names whose value changed, and posts a {@link ConfigChangeEvent}. Unknown names and
     * values of the wrong kind are logged and skipped.
     */
    public static void setConfig(Context context, JSONObject config) {
        // The whole apply runs under the class lock, so getters on other threads see either all of
        // this configuration or none of it.
        synchronized (Settings.class) {
            if (!loaded) {
                // context must be non-null here, both for this load and for posting the event
                // below.
                load(context);
            }
            changedNames.clear();
            SharedPreferences.Editor editor = preferences.edit();
            // Each name is handled on its own, so one bad value does not stop the rest of the
            // configuration from applying.
            for (Iterator<String> names = config.keys(); names.hasNext(); ) {
                String name = names.next();
                Setting setting = settings.get(name);
                if (setting == null) {
                    TSLog.logger.warn(TSLog.warn("Unknown setting: " + name));
                    continue;
                }
                try {
                    // Example: for maxBatchSize, the JSON value 3.7 becomes 3 through intValue,
                    // and the string " 42 " becomes 42 after trimming.
                    Object value = convert(setting.kind, config.get(name));
                    // The change test compares text forms. An integer 75 against a stored "75"
                    // counts as no change. For stationaryRadius, an incoming 25 converts to 25.0f,
                    // whose text "25.0" matches the default, so it is not marked changed either.
                    if (!String.valueOf(value).equals(String.valueOf(setting.getCurrent()))) {
                        changedNames.add(name);
                    }
                    setting.setCurrent(value);
                    // The same text form written here is what load reads back and converts to the
                    // setting's kind.
                    editor.putString(name, String.valueOf(value));
                } catch (JSONException | NumberFormatException e) {
                    // A failed value leaves both the current value and the stored text for that
                    // name untouched.
                    TSLog.logger.error(TSLog.error("Invalid value for setting " + name + ": " + e.getMessage()), e);
                }
            }
            // apply writes to disk asynchronously. The in-memory values above are already current
            // when this returns.
            editor.apply();
        }
        // The event is posted after the lock is released, so the lock is not held while
        // subscribers run. It is posted even when nothing changed or every value was rejected.
        EventBus.getDefault().post(new ConfigChangeEvent(context.getApplicationContext()));
    }

    /**
     * Whether the last configuration applied changed the named setting.
     */
    public static synchronized boolean changed(String name) {
        return changedNames.contains(name);
    }

    public static synchronized JSONObject getState() {
        JSONObject state = new JSONObject();
        for (Setting setting : settings.values()) {
            try {
                // Values are the current objects of each kind, so JSON kinds appear as nested
                // objects or arrays rather than as text.
                state.put(setting.name, setting.getCurrent());
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        return state;
    }

    public static void print() {
        try {
            // toString(2) indents the JSON by two spaces, one setting per line, under a header
            // line.
            TSLog.logger.info(TSLog.header("Settings") + getState().toString(2));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * Values that are already the right type pass through as they are, and anything else is parsed
     * from its text. Example: a boolean setting accepts true or "TRUE" but rejects "yes" with a
     * JSONException. Number parsing failures surface as NumberFormatException, which both callers
     * catch.
     */
    private static Object convert(int kind, Object value) throws JSONException {
        String text = String.valueOf(value);
        switch (kind) {
            case Setting.KIND_BOOLEAN:
                if (value instanceof Boolean) return value;
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return Boolean.valueOf(text);
                throw new JSONException("Not a boolean: " + text);
            case Setting.KIND_INTEGER:
                return (value instanceof Number) ? ((Number) value).intValue() : Integer.valueOf(text.trim());
            case Setting.KIND_LONG:
                return (value instanceof Number) ? ((Number) value).longValue() : Long.valueOf(text.trim());
            case Setting.KIND_FLOAT:
                return (value instanceof Number) ? ((Number) value).floatValue() : Float.valueOf(text.trim());
            case Setting.KIND_JSON_OBJECT:
                return (value instanceof JSONObject) ? value : new JSONObject(text);
            case Setting.KIND_JSON_ARRAY:
                return (value instanceof JSONArray) ? value : new JSONArray(text);
            // String settings take the text form of whatever was given. A JSON null therefore
            // becomes the four-letter string null.
            default:
                return text;
        }
    }

    /**
     * Only the registered name constants are passed here. An unregistered name would make
     * settings.get return null and the call throw.
     */
    private static synchronized Object get(String name) {
        return settings.get(name).getCurrent();
    }

    /**
     * The value is set and the edit is built under the lock, but apply runs after releasing it.
     * Before any load, preferences is null, so the value lives only in memory and the next load
     * overwrites it.
     */
    private static void set(String name, Object value) {
        SharedPreferences.Editor editor;
        synchronized (Settings.class) {
            settings.get(name).setCurrent(value);
            if (preferences == null) {
                return;
            }
            editor = preferences.edit().putString(name, String.valueOf(value));
        }
        editor.apply();
    }

    public static String getUrl() { return (String) get(URL); }
    public static Boolean getAutoSync() { return (Boolean) get(AUTO_SYNC); }
    public static Boolean getBatchSync() { return (Boolean) get(BATCH_SYNC); }
    public static Integer getMaxBatchSize() { return (Integer) get(MAX_BATCH_SIZE); }
    public static String getHttpMethod() { return (String) get(HTTP_METHOD); }
    public static String getHttpRootProperty() { return (String) get(HTTP_ROOT_PROPERTY); }
    public static JSONObject getParams() { return (JSONObject) get(PARAMS); }
    public static JSONObject getHeaders() { return (JSONObject) get(HEADERS); }
    /**
     * The stored Integer is unboxed to the int return type.
     */
    public static int getMaxRecordsToPersist() { return (Integer) get(MAX_RECORDS_TO_PERSIST); }
    public static String getLocationsOrderDirection() { return (String) get(LOCATIONS_ORDER_DIRECTION); }
    public static Boolean getEnabled() { return (Boolean) get(ENABLED); }
    public static Boolean getIsMoving() { return (Boolean) get(IS_MOVING); }
    public static Boolean getSchedulerEnabled() { return (Boolean) get(SCHEDULER_ENABLED); }
    public static JSONArray getSchedule() { return (JSONArray) get(SCHEDULE); }
    public static Boolean getStopOnTerminate() { return (Boolean) get(STOP_ON_TERMINATE); }
    public static Boolean getStartOnBoot() { return (Boolean) get(START_ON_BOOT); }
    public static Boolean getForegroundService() { return (Boolean) get(FOREGROUND_SERVICE); }
    public static int getNotificationPriority() { return (Integer) get(NOTIFICATION_PRIORITY); }
    public static String getNotificationTitle() { return (String) get(NOTIFICATION_TITLE); }
    public static String getNotificationText() { return (String) get(NOTIFICATION_TEXT); }
    public static String getNotificationColor() { return (String) get(NOTIFICATION_COLOR); }
    public static String getNotificationSmallIcon() { return (String) get(NOTIFICATION_SMALL_ICON); }
    public static String getNotificationLargeIcon() { return (String) get(NOTIFICATION_LARGE_ICON); }
    public static int getHeartbeatInterval() { return (Integer) get(HEARTBEAT_INTERVAL); }
    public static long getStopTimeout() { return (Long) get(STOP_TIMEOUT); }
    public static int getStopAfterElapsedMinutes() { return (Integer) get(STOP_AFTER_ELAPSED_MINUTES); }
    public static Boolean getStopOnStationary() { return (Boolean) get(STOP_ON_STATIONARY); }
    public static float getStationaryRadius() { return (Float) get(STATIONARY_RADIUS); }
    public static Boolean getDisableStopDetection() { return (Boolean) get(DISABLE_STOP_DETECTION); }
    public static Integer getMinimumActivityRecognitionConfidence() { return (Integer) get(MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE); }
    public static Boolean getDebug() { return (Boolean) get(DEBUG); }
    public static int getGeofenceProximityRadius() { return (Integer) get(GEOFENCE_PROXIMITY_RADIUS); }
    public static Boolean getGeofenceInitialTriggerEntry() { return (Boolean) get(GEOFENCE_INITIAL_TRIGGER_ENTRY); }

    /**
     * The activity types (DetectedActivity constants) that count as moving.
     */
    public static List<Integer> getTriggerActivities() {
        JSONArray types = (JSONArray) get(TRIGGER_ACTIVITIES);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) {
            // An entry that is not a number, such as "x", becomes DetectedActivity.UNKNOWN, so the
            // list always has one element per array entry. A new list is built on each call.
            result.add(types.optInt(i, DetectedActivity.UNKNOWN));
        }
        return result;
    }

    /**
     * These setters persist the value but neither record it in changedNames nor post a
     * ConfigChangeEvent.
     */
    public static void setEnabled(boolean value) { set(ENABLED, value); }
    public static void setIsMoving(boolean value) { set(IS_MOVING, value); }
    public static void setSchedulerEnabled(boolean value) { set(SCHEDULER_ENABLED, value); }
}
