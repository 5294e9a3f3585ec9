/*
 * Immutable pair of strings, a type and a key, set at construction and returned through getters
 * without checks.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String type;
    private final String key;

    public SettingsFailureEvent(String type, String key) {
        this.type = type;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
