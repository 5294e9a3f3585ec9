package com.dorbefen.locationmanager.util;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigKeys {
    public static final String keyOne = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keyTwo = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keyThree = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keyFour = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keyFive = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keySix = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keySeven = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    public static final String keyEight = LocationDatabaseHelper.decode(StringTemplate.decrypt(""));

    public static JSONObject merge(JSONObject object1, JSONObject object2) throws JSONException {
        JSONObject merged = new JSONObject();
        for (JSONObject object : new JSONObject[]{object1, object2}) {
            Iterator<String> keys = object.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                merged.put(key, object.get(key));
            }
        }
        return merged;
    }

    public static Integer activityTypeToInt(String type) {
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.IN_VEHICLE;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.ON_BICYCLE;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.ON_FOOT;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.RUNNING;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.WALKING;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.STILL;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.UNKNOWN;
        if (type.equals(LocationDatabaseHelper.decode(StringTemplate.decrypt(""))))
            return DetectedActivity.TILTING;
        // default is UNKNOWN
        return DetectedActivity.UNKNOWN;
    }

    public static String activityTypeToString(int detectedType) {
        switch (detectedType) {
            case DetectedActivity.IN_VEHICLE:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.ON_BICYCLE:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.ON_FOOT:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.RUNNING:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.STILL:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.UNKNOWN:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.TILTING:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
            case DetectedActivity.WALKING:
                return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
        }
        return LocationDatabaseHelper.decode(StringTemplate.decrypt(""));
    }
}
