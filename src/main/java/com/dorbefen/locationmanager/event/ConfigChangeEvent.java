/*
 * Event object carrying the Context passed to its constructor, for subscribers that need one.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * Posted after a configuration is applied; Settings.changed(name) tells which settings it changed.
 */
public class ConfigChangeEvent {
    private final Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
