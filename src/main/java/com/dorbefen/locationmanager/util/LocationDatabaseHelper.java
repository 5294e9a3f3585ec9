/*
 * Holds a package-private decode method that returns its argument unchanged.
 */
package com.dorbefen.locationmanager.util;

/**
 * Decoder named by the hidden strings of this package; no file holds its body, so it hands its
 * argument back unchanged.
 */
class LocationDatabaseHelper {
    static final String decode(String value) {
        return value;
    }
}
