/*
 * Pairs a raw Location with the id of the request it answers; TSLocationManager takes it from
 * EventBus, looks the id up among open requests and ignores unknown ids.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered for the {@link SingleLocationRequest} with the given id.
 */
public class SingleLocationResult {
    private final int requestId;
    private final Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    public int getRequestId() {
        return requestId;
    }

    public Location getLocation() {
        return location;
    }
}
