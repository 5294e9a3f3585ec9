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
    private static final String tag = Constants.onLocation(Constants.onError(""));

    public ActivityRecognitionService() {
        super(Constants.onLocation(Constants.onError("")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.onLocation(Constants.onError(""))));
        stopSelf();
    }

    /**
     * Service listens for {@link ActivityRecognitionResult } events from play-services Activity Recognition API
     */
    @Override
    protected void onHandleIntent(Intent intent) {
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
                default:
                    break;
            }
        }
    }

    private String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.ON_FOOT:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.STILL:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.UNKNOWN:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.TILTING:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.WALKING:
                return Constants.onLocation(Constants.onError(""));
            case DetectedActivity.RUNNING:
                return Constants.onLocation(Constants.onError(""));
            default:
                return Constants.onLocation(Constants.onError(""));
        }
    }
}
