/*
 * Filters messages by a shared level and writes them to Android's log under one fixed tag; the
 * static helpers only prefix or wrap text and never write anything. Every Logger method compares
 * the one static level against its own threshold, so a call to setLogLevel takes effect for all
 * callers at once. Callers build a line with a helper and then hand it to logger, as Settings does
 * with logger.error(error(...)).
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log: {@link #logger} writes through Android's log under one tag, and the static
 * helpers each format one message line.
 */
public class TSLog {
    public static final String TAG = "LocationManager";

    /**
     * Levels are ordered. A message is written when the current level is at least its own, so OFF
     * (0) silences even errors, and WARNING (2) lets warnings and errors through.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    /**
     * This is volatile so that a level set on one thread is seen by loggers on other threads
     * without locking. It starts at DEBUG, so everything is written until the level is lowered.
     */
    private static volatile int logLevel = LOG_LEVEL_DEBUG;

    public static final Logger logger = new Logger();

    /**
     * There is no range check: any level above 4 behaves like DEBUG, and any negative level
     * behaves like OFF.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static String header(String message) {
        return "\n=== " + message + " ===\n";
    }

    public static String boxRow(String message) {
        return "| " + message + "\n";
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String on(String message) {
        return "[on] " + message;
    }

    public static String off(String message) {
        return "[off] " + message;
    }

    public static String notice(String message) {
        return "[notice] " + message;
    }

    public static String info(String message) {
        return "[info] " + message;
    }

    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }

    public static String calendar(String message) {
        return "[calendar] " + message;
    }

    /**
     * All instances read the same static level, so this one shared instance behaves the same as
     * any other.
     */
    public static class Logger {
        public void debug(String message) {
            if (logLevel >= LOG_LEVEL_DEBUG) Log.d(TAG, message);
        }

        public void debug(String message, Throwable error) {
            if (logLevel >= LOG_LEVEL_DEBUG) Log.d(TAG, message, error);
        }

        public void info(String message) {
            if (logLevel >= LOG_LEVEL_INFO) Log.i(TAG, message);
        }

        public void info(String message, Throwable error) {
            if (logLevel >= LOG_LEVEL_INFO) Log.i(TAG, message, error);
        }

        public void warn(String message) {
            if (logLevel >= LOG_LEVEL_WARNING) Log.w(TAG, message);
        }

        public void warn(String message, Throwable error) {
            if (logLevel >= LOG_LEVEL_WARNING) Log.w(TAG, message, error);
        }

        public void error(String message) {
            if (logLevel >= LOG_LEVEL_ERROR) Log.e(TAG, message);
        }

        public void error(String message, Throwable error) {
            if (logLevel >= LOG_LEVEL_ERROR) Log.e(TAG, message, error);
        }
    }
}
