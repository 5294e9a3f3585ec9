/*
 * Starts ScheduleAlarmService once, with tracking enabled and the scheduler disabled. The service
 * must stop itself and leave the enabled setting true, so a disabled scheduler does not change
 * tracking.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    @Test
    public void stopsWithoutChangingTrackingWhenSchedulerDisabled() throws Exception {
        TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        // Tracking is switched on first, so any change the service makes to it would show as false
        // at the end.
        Settings.setConfig(context, new JSONObject().put(Settings.ENABLED, true).put(Settings.SCHEDULER_ENABLED, false));

        IntentServiceController<ScheduleAlarmService> controller =
                Robolectric.buildIntentService(ScheduleAlarmService.class, new Intent(context, ScheduleAlarmService.class));
        // create() must come before handleIntent() so that the service's onCreate runs before it
        // handles the intent.
        controller.create().handleIntent();

        // Passes only if the service called stopSelf while handling the intent.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(Settings.getEnabled());
    }
}
