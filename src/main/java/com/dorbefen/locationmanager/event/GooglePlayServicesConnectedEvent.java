/*
 * Empty marker event that BackgroundGeolocation posts on EventBus once the client connects.
 */
package com.dorbefen.locationmanager.event;

public class GooglePlayServicesConnectedEvent {
}
