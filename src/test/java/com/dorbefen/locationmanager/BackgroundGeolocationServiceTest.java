/*
 * Drives BackgroundGeolocationService through Robolectric with fresh state from TestHost. The
 * first test starts the service with an empty intent and default settings, then checks the events
 * it posts, that it stopped itself, and that it left the bus. The second applies stopOnTerminate,
 * registers the service by hand, posts a STILL activity result straight onto the EventBus, and
 * waits on the main looper until the service stops itself.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    @Test
    public void refusesToStartWithoutLicenceKey() throws Exception {
        TestHost host = TestHost.start();
        // startCommand(0, 1) delivers the start as a service start with id 1, after create.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent())
                .create().startCommand(0, 1).get();

        assertFalse(host.posted(SettingsFailureEvent.class).isEmpty());
        // Exactly one StartedEvent is expected, and it reports not started.
        assertEquals(1, host.posted(StartedEvent.class).size());
        assertFalse(host.posted(StartedEvent.class).get(0).isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service must not stay subscribed after it refuses to start.
        assertFalse(EventBus.getDefault().isRegistered(service));
    }

    @Test
    public void stopsOnActivityWhenAppTerminatedAndStopOnTerminate() throws Exception {
        TestHost.start();
        // setConfig loads the settings if needed and persists the value for this test process.
        Settings.setConfig(RuntimeEnvironment.getApplication(), new JSONObject().put(Settings.STOP_ON_TERMINATE, true));
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        // The service is only created and never started, so it is subscribed by hand to receive
        // the posted result.
        EventBus.getDefault().register(service);

        Intent intent = ActivityRecognitionServiceTest.activityIntent(DetectedActivity.STILL, 100);
        EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));

        // This polls, because the service's reaction may be queued on the main looper rather than
        // run during the post.
        TestHost.await(() -> shadowOf(service).isStoppedBySelf());
    }
}
