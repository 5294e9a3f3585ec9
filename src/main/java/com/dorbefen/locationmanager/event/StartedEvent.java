/*
 * Immutable event holding a single boolean, read through isStarted.
 */
package com.dorbefen.locationmanager.event;

public class StartedEvent {
    private final boolean started;

    public StartedEvent(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }
}
