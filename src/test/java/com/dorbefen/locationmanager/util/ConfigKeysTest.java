/*
 * Checks ConfigKeys.merge: keys from both objects appear, and when both objects hold "b" (1 and
 * 2), the second object's 2 wins.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigKeysTest {
    @Test
    public void mergeKeepsBothAndSecondWins() throws Exception {
        JSONObject merged = ConfigKeys.merge(new JSONObject().put("a", 1).put("b", 1), new JSONObject().put("b", 2));
        assertEquals(1, merged.getInt("a"));
        assertEquals(2, merged.getInt("b"));
    }
}
