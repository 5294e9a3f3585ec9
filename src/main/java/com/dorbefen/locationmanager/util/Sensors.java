/*
 * Wraps the system SensorManager in one shared instance and reports whether the device has the
 * three motion sensors it checks. getInstance creates the instance on first use from the
 * application context, and later calls return that same instance whatever context they pass.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The device's motion sensors, as activity recognition relies on them.
 */
public class Sensors {
    /**
     * Guarded by the synchronized getInstance, so two threads cannot create two instances.
     */
    private static Sensors instance;

    private final SensorManager sensorManager;

    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    private Sensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Whether the device has an accelerometer, a gyroscope and a significant-motion sensor.
     */
    public boolean hasAllActivityRecognitionSensors() {
        // If the system returns no SensorManager, the answer is false. Any one missing default
        // sensor also makes it false.
        return sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null;
    }
}
