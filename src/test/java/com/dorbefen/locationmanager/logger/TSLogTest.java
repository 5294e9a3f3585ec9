/*
 * Checks TSLog level filtering against ShadowLog. With logging off, an error is dropped. At
 * warning level an info message is dropped, but a warning with an exception is written at WARN. At
 * debug level, a message wrapped by TSLog.ok is written with an "[ok] " prefix.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    @Test
    public void logLevelFiltersMessages() {
        // Clears entries left by earlier tests so the final count covers only these calls.
        ShadowLog.clear();
        TSLog.setLogLevel(TSLog.LOG_LEVEL_OFF);
        TSLog.logger.error("silenced");
        TSLog.setLogLevel(TSLog.LOG_LEVEL_WARNING);
        TSLog.logger.info("dropped");
        TSLog.logger.warn("kept", new RuntimeException());
        TSLog.setLogLevel(TSLog.LOG_LEVEL_DEBUG);
        TSLog.logger.debug(TSLog.ok("debug"));

        assertEquals(2, ShadowLog.getLogsForTag(TSLog.TAG).size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag(TSLog.TAG).get(0).type);
        assertEquals("[ok] debug", ShadowLog.getLogsForTag(TSLog.TAG).get(1).msg);
    }
}
