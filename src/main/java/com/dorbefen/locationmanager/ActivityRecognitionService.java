/*
 * Receives activity-recognition intents from Play services on the IntentService worker thread and
 * forwards the whole result over the default EventBus when the most probable activity is one of
 * six movement types. The service registers itself with that bus in onCreate and unregisters in
 * onDestroy. Its subscriber method, which stops the service when a posted event finds no
 * subscriber, can only be called between those two points.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final String tag = Constants.applyCipherA(Constants.applyCipherB(""));

    public ActivityRecognitionService() {
        super(Constants.applyCipherA(Constants.applyCipherB("")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration follows super.onCreate and is undone in onDestroy before super.onDestroy. A
        // missed unregister would leave the bus holding a reference to a destroyed service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus posts a NoSubscriberEvent when something posted on it reaches no subscriber. The
     * service takes that as a sign that nothing consumes its results and stops itself.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.applyCipherA(Constants.applyCipherB(""))));
        stopSelf();
    }

    /**
     * Service listens for {@link ActivityRecognitionResult } events from play-services Activity Recognition API
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored. Only the most probable activity
        // decides whether to forward, but the posted object is the whole result with all candidate
        // activities.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity detectedActivity = result.getMostProbableActivity();

            switch(detectedActivity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    EventBus.getDefault().post(result);
                    break;
                // UNKNOWN, TILTING and any other type are dropped without posting.
                default:
                    break;
            }
        }
    }

    /**
     * Maps a DetectedActivity type to a fixed label string. UNKNOWN, TILTING and unlisted values
     * each reach a branch, so every int yields a string.
     */
    private String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.ON_FOOT:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.STILL:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.UNKNOWN:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.TILTING:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.WALKING:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            case DetectedActivity.RUNNING:
                return Constants.applyCipherA(Constants.applyCipherB(""));
            default:
                return Constants.applyCipherA(Constants.applyCipherB(""));
        }
    }
}
