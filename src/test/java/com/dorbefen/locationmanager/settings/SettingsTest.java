/*
 * Tests Settings.setConfig, load, changed and the typed getters. The first test applies a config,
 * reloads it and reads back a string, a long, a float, a header object and an activity list. It
 * then applies a second config to check which keys count as changed and that each setConfig call
 * posts one ConfigChangeEvent. The second test sends values of the wrong JSON type and an unknown
 * key, and expects all of them to be skipped.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void appliedConfigIsReadBackPersistedAndReported() throws Exception {
        TestHost host = TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Settings.setConfig(context, new JSONObject()
                .put(Settings.URL, "http://127.0.0.1:8080/locations")
                .put(Settings.STOP_TIMEOUT, 9)
                .put(Settings.STATIONARY_RADIUS, 50.5)
                .put(Settings.HEADERS, new JSONObject().put("X-Key", "k"))
                .put(Settings.TRIGGER_ACTIVITIES, new JSONArray().put(7).put(8))
                .put(Settings.STOP_ON_TERMINATE, true));

        // Reading back after load checks the values that were stored, not only the ones set in
        // memory.
        Settings.load(context);
        assertEquals("http://127.0.0.1:8080/locations", Settings.getUrl());
        assertEquals(9L, Settings.getStopTimeout());
        // getStationaryRadius returns a float, so 50.5 is compared as 50.5f.
        assertEquals(50.5f, Settings.getStationaryRadius(), 0);
        assertEquals("k", Settings.getHeaders().getString("X-Key"));
        assertEquals(Arrays.asList(7, 8), Settings.getTriggerActivities());

        // STOP_TIMEOUT is sent again with its current value 9, so only DEBUG counts as changed.
        // URL is absent from this config, so it is not changed either.
        Settings.setConfig(context, new JSONObject().put(Settings.STOP_TIMEOUT, 9).put(Settings.DEBUG, true));
        assertTrue(Settings.changed(Settings.DEBUG));
        assertFalse(Settings.changed(Settings.STOP_TIMEOUT));
        assertFalse(Settings.changed(Settings.URL));
        // There is one event for each of the two setConfig calls, and the second holds the context
        // passed to it.
        assertEquals(2, host.posted(ConfigChangeEvent.class).size());
        assertEquals(context, host.posted(ConfigChangeEvent.class).get(1).getContext());
    }

    @Test
    public void valuesOfTheWrongKindAndUnknownNamesAreSkipped() throws Exception {
        TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Settings.setConfig(context, new JSONObject()
                .put(Settings.STOP_TIMEOUT, "soon")
                .put(Settings.DEBUG, "yes")
                .put("noSuchSetting", 1));

        // "soon" is not a number, so getStopTimeout still returns 5, and DEBUG stays false because
        // "yes" is not a boolean.
        assertEquals(5L, Settings.getStopTimeout());
        assertFalse(Settings.getDebug());
        assertFalse(Settings.changed(Settings.STOP_TIMEOUT));
        // Unknown names never reach the stored state.
        assertFalse(Settings.getState().has("noSuchSetting"));
    }
}
