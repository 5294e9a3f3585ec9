/*
 * Checks that LocationModel turns its stored text into a JSONObject or a JSONArray, depending on
 * the text, and into null when the text is not valid JSON. Each model's fifth constructor argument
 * is the stored text.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {
    @Test
    public void storedTextBecomesObjectArrayOrNothing() throws Exception {
        LocationModel object = new LocationModel(null, 1, "u1", "t", "{\"uuid\":\"u1\"}");
        LocationModel array = new LocationModel(null, 2, "u2", "t", "[1,2]");
        LocationModel invalid = new LocationModel(null, 3, "u3", "t", "not json");

        // The object is checked by reading a field back, and the array by its length of 2.
        assertEquals("u1", ((JSONObject) object.getJson()).getString("uuid"));
        assertEquals(2, ((JSONArray) array.getJson()).length());
        assertNull(invalid.getJson());
    }
}
