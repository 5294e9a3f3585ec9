/*
 * Listener that is handed a GeofencesChangeEvent describing the geofences turned on and off.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

public interface TSGeofencesChangeCallback {
    void onGeofencesChange(GeofencesChangeEvent event);
}
