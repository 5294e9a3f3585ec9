/*
 * Tests a motion-change position request made while the Google API client is neither connecting
 * nor connected. The request comes from the BackgroundGeolocation singleton. A
 * SingleLocationResult with the same id is then posted on the default EventBus. The callback must
 * be called once, with ERROR_LOCATION_UNAVAILABLE and no location, yet the posted Location still
 * becomes the last good location.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    @Test
    public void motionChangeOnUnservedClientReportsErrorAndClosesRequest() throws Exception {
        TestHost.start();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), null);
        GoogleApiClient client = bgGeo.getGoogleApiClient();
        // Waits until any connection attempt has ended without a connection, so the request below
        // is made against an unconnected client.
        TestHost.await(() -> !client.isConnecting() && !client.isConnected());

        final List<Object> answers = new ArrayList<>();
        // Both callbacks add to one list, so its size counts the calls and its item shows which
        // callback ran.
        SingleLocationRequest request = bgGeo.getLocationManager().getMotionChangePosition(new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { answers.add(location); }
            @Override public void onError(Integer errorCode) { answers.add(errorCode); }
        });
        Location location = new Location("fused");
        location.setAccuracy(10);
        // The result carries the request's own id so the manager can match it to the request
        // above.
        EventBus.getDefault().post(new SingleLocationResult(request.getId(), location));

        assertEquals(1, answers.size());
        assertEquals(TSLocationManager.ERROR_LOCATION_UNAVAILABLE, answers.get(0));
        // Compares by reference: the manager must keep the same Location instance it was given.
        assertTrue(location == bgGeo.getLocationManager().getLastGoodLocation());
    }
}
