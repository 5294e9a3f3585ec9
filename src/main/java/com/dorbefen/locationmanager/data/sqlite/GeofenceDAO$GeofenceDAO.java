/*
 * Package-private static helper that returns the string it is given as it is, null included.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * Decoder named by the hidden strings of this package; no file holds its body, so it hands its
 * argument back unchanged.
 */
class GeofenceDAO$GeofenceDAO {
    static final String decode(String value) {
        return value;
    }
}
