/*
 * Runs GeofenceService through Robolectric with two intents. The first is shaped like an enter
 * transition for the geofence "home", carrying its triggering location. The second carries only an
 * error code. Through TestHost the test expects exactly one GeofencingEvent to be posted, and it
 * must match the first intent, so the error intent must post nothing.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.TestHost;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    /**
     * Builds the service, runs its onCreate, then passes it the given intent once, all on the test
     * thread.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
    }

    @Test
    public void postsTransitionEventAndNothingOnError() throws Exception {
        TestHost host = TestHost.start();
        // Builds the geofence, writes it to a Parcel and keeps the marshalled bytes, because the
        // geofence_list extra is given as a list of byte arrays.
        Geofence geofence = new TSGeofence("home", 45.5, -73.6, 200, true, true, false, 0, null).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        // The marshalled array is separate from the parcel, so the parcel can be recycled once the
        // bytes are taken.
        parcel.recycle();
        Location location = new Location("fused");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);

        Intent transition = new Intent();
        // The transition type, geofence list and triggering location go under the extra keys the
        // event is expected to be read from.
        transition.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        transition.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        transition.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        handle(transition);
        Intent error = new Intent();
        // This intent has only an error code and no transition data.
        error.putExtra("gms_error_code", 1000);
        handle(error);

        // Exactly one event means the error intent added none.
        assertEquals(1, host.posted(GeofencingEvent.class).size());
        GeofencingEvent event = host.posted(GeofencingEvent.class).get(0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());
        assertEquals(45.5, event.getTriggeringLocation().getLatitude(), 0);
    }
}
