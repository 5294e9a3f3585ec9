/*
 * Carries a power-save flag as a Boolean, which, unlike a primitive boolean, may be null.
 */
package com.dorbefen.locationmanager.event;

public class PowerSaveModeChangeEvent {
    private final Boolean enabled;

    public PowerSaveModeChangeEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isEnabled() {
        return enabled;
    }
}
