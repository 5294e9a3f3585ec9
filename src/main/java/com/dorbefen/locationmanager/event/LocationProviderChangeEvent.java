/*
 * Carries whether GPS or network location is on, as posted by BackgroundGeolocation's
 * providers-changed receiver.
 */
package com.dorbefen.locationmanager.event;

public class LocationProviderChangeEvent {
    private final boolean enabled;

    public LocationProviderChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
