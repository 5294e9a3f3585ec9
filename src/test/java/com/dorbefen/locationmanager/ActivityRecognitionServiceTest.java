/*
 * Checks that ActivityRecognitionService posts each motion result on the EventBus in arrival order
 * and posts nothing for TILTING or UNKNOWN. Each intent carries an ActivityRecognitionResult built
 * by activityIntent and is handled synchronously by a Robolectric-built service. TestHost records
 * what was posted, and the test compares the posted types with the expected list.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    /**
     * The result goes under the extra key that ActivityRecognitionResult.extractResult reads. The
     * other service test relies on this when it extracts the result from the same intent.
     */
    static Intent activityIntent(int type, int confidence) {
        Intent intent = new Intent();
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        return intent;
    }

    @Test
    public void postsMotionActivitiesAndDropsTiltingAndUnknown() throws Exception {
        TestHost host = TestHost.start();
        // The confidence of 80 used for every type is above the default
        // minimumActivityRecognitionConfidence of 75.
        int[] types = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT, DetectedActivity.STILL,
                DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.TILTING, DetectedActivity.UNKNOWN};
        for (int type : types) {
            // handleIntent runs the service's work on this thread, so every post has happened
            // before the loop ends.
            Robolectric.buildIntentService(ActivityRecognitionService.class, activityIntent(type, 80)).create().handleIntent();
        }

        List<Integer> posted = new ArrayList<>();
        for (ActivityRecognitionResult result : host.posted(ActivityRecognitionResult.class)) {
            posted.add(result.getMostProbableActivity().getType());
        }
        // STILL stays in the expected list while TILTING and UNKNOWN are absent. Order matters,
        // because the comparison is against a list.
        assertEquals(Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING), posted);
    }
}
