/*
 * Checks that GeofenceDAO.create refuses invalid geofences, returning false and reporting the
 * problems through getErrors. The two objects pin the exact error counts each one produces.
 */
package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDAOTest {
    @Test
    public void invalidGeofenceIsRefusedWithItsErrors() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(RuntimeEnvironment.getApplication());

        // This object carries only a latitude and is expected to give exactly one error.
        assertFalse(dao.create(new JSONObject().put("latitude", 10)));
        assertEquals(1, dao.getErrors().size());
        // This object has an out-of-range latitude of 91, a radius of 0, a loiteringDelay of -1
        // and extras given as a string. The count checked below is five.
        assertFalse(dao.create(new JSONObject().put("identifier", "g").put("latitude", 91).put("longitude", 0)
                .put("radius", 0).put("loiteringDelay", -1).put("extras", "x")));
        assertEquals(5, dao.getErrors().size());
    }
}
