/*
 * Runs location tracking as an Android service that switches between moving and stationary modes
 * and keeps alarms for each mode. onStartCommand compares a digest against manifest meta-data
 * (skipped for debuggable builds), registers on the EventBus and starts tracking when Google Play
 * services is connected, either at once or on the later connected event. Activity-recognition and
 * location results arrive as EventBus events and drive changePace, which resets location requests,
 * the stop-timeout alarm and the heartbeat alarm, stores the moving flag in Settings and asks for
 * a motion-change position. A wall-clock stopDate ends tracking once it has passed, and onDestroy
 * unregisters everything and cancels the alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopDetectionEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.ConfigKeys;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main driver for LocationManager.
 */
public class BackgroundGeolocationService extends Service {

    /**
     * Used both by startForeground and by the re-post in onConfigChange, so a re-posted
     * notification replaces the foreground one instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 9942585;

    public static final String exportedValueOne = Constants.applyCipherA(Constants.applyCipherB(""));
    public static final String exportedValueTwo = Constants.applyCipherA(Constants.applyCipherB(""));

    private static final String nativeKeyOne = Constants.applyCipherA(Constants.applyCipherB(""));
    private static final String nativeKeyTwo = Constants.applyCipherA(Constants.applyCipherB(""));
    private static final String nativeKeyThree = Constants.applyCipherA(Constants.applyCipherB(""));

    private static final String nativeKeyFour = Constants.applyCipherA(Constants.applyCipherB(""));

    /**
     * Set in onStartCommand and cleared in releaseResources, so isRunning reports true only
     * between those two points.
     */
    private static BackgroundGeolocationService instance = null;

    private boolean signatureVerified = false;

    private Integer cachedInterval = null;

    /**
     * Gates changePace: motion changes are ignored until startTracking has run.
     */
    private Boolean started = false;
    /**
     * Null means the motion state is unknown, for example before the first change or after a
     * failed motion-change request. getMovingState reads null as stationary.
     */
    private Boolean movingState = null;
    private Boolean foregroundActive = false;
    /**
     * Set by onStopTimeout when stop-on-stationary is configured. MotionChangeCallback then shuts
     * the service down once the stationary position arrives.
     */
    private Boolean stationaryStop = false;
    /**
     * True from the start of changePace until its motion-change request succeeds or fails.
     * onLocationProviderChange retries the motion change while it is still true.
     */
    private Boolean changingPace = false;

    /**
     * Alarm for the running stop timeout. Together with stopStartMillis > 0 it marks a timer as
     * running, and both are cleared whenever the timer is cancelled or expires.
     */
    private PendingIntent stopTimeoutIntent = null;

    /**
     * Wall-clock start of the current stop timeout. Zero means no timeout is running, and
     * onActivityRecognitionResult tests this before scheduling a new one.
     */
    private long stopStartMillis = 0;

    /**
     * Reference point for onLocationResult while a stop timeout runs. Null when no timeout is
     * running, which makes location results skip the distance check.
     */
    private Location stationaryLocation = null;
    /**
     * Wall-clock time after which tracking ends. It is null when stopAfterElapsedMinutes is not
     * positive, and isStopExpired then always returns false.
     */
    private Date stopDate;

    /**
     * Kept so a newer request made when the provider comes back cancels the older one.
     */
    private SingleLocationRequest currentPositionRequest;
    /**
     * Kept so each changePace cancels the previous motion-change request before it issues a new
     * one.
     */
    private SingleLocationRequest motionChangeRequest;

    /**
     * Position from the last motion change that ended stationary. It is null while moving or
     * before any change, which makes a provider-enabled event retry the motion change.
     */
    private Location lastMotionLocation = null;

    /**
     * Handed to BackgroundGeolocation.getInstance on every access, so it must be set before
     * getBackgroundGeolocation is first called in onStartCommand.
     */
    private Intent launchIntent;

    private Handler handler = null;

    /**
     * Created and registered only once, because onStartCommand can run many times for one service
     * instance.
     */
    private BroadcastReceiver powerSaveReceiver;

    /**
     * Whether a service instance is currently running.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the signature check, so isRunning is true even for a start that stops itself
        // right away.
        instance = this;

        // The system passes a null intent when it restarts a sticky service. A fresh intent
        // carrying a true boolean extra stands in for it, so later code never sees null.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.applyCipherA(Constants.applyCipherB("")), true);

        }
        launchIntent = intent;

        Context context = getApplicationContext();
        if (!isDebuggable(context)) {
          // Only verify signature if *not* in debug mode.
          if (!verifySignature(context)) {
            // Failure path: logging is lowered, listeners get a failed StartedEvent, and
            // START_NOT_STICKY keeps the system from restarting the service.
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();

            return START_NOT_STICKY;
          }
        }

        TSLog.logger.info(TSLog.header(Constants.applyCipherA(Constants.applyCipherB("")))
        );
        launchIntent = intent;

        EventBus eventBus = EventBus.getDefault();
        // Locks on the default bus so the check-and-register here cannot interleave with the
        // check-and-unregister in releaseResources.
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        GoogleApiClient googleApiClient = getBackgroundGeolocation().getGoogleApiClient();

        // Foreground mode is entered before tracking starts, so the notification is up while
        // location requests begin.
        if (Settings.getForegroundService()) {
            startForegroundNotification();
        }

        // If the client is still connecting, tracking starts later in
        // onGooglePlayServicesConnected. If it is neither connected nor connecting, nothing starts
        // here.
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.applyCipherA(Constants.applyCipherB(""))));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerSaveReceiver == null) {
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveModeChanged(intent);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.applyCipherA(Constants.applyCipherB("")));
            registerReceiver(powerSaveReceiver, intentFilter);
        }

        // START_STICKY asks the system to restart the service after it is killed, and it then
        // redelivers a null intent (handled above). Stop-on-terminate opts out of that.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.applyCipherA(Constants.applyCipherB(""))));
        startTracking();
    }

    /**
     * Marks tracking enabled, resets movingState to unknown, starts geofencing and activity
     * updates, then applies the stored moving flag through changeMovingState. started must be set
     * first because changePace returns early without it.
     */
    private void startTracking() {
        Settings.setEnabled(true);
        started = true;
        movingState = null;

        getBackgroundGeolocation().getGeofenceManager().start();
        getBackgroundGeolocation().requestActivityUpdates();

        changeMovingState(Settings.getIsMoving());

        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterElapsedMinutes > 0) {
            // Example: 30 minutes gives now + 30 × 60 × 1000 = 1,800,000 ms. The long literal
            // keeps the product from overflowing int for large minute counts.
            stopDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000L));
        }

        EventBus.getDefault().post(new StartedEvent(true));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        TSLog.logger.info(TSLog.ok(Constants.applyCipherA(Constants.applyCipherB(""))));
        foregroundActive = true;
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stopForegroundNotification() {
        TSLog.logger.info(TSLog.off(Constants.applyCipherA(Constants.applyCipherB(""))));
        foregroundActive = false;
        stopForeground(true);
    }

    /**
     * Builds a notification to display when service is running in the foreground.
     *
     * @return Notification
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        Context context = getApplicationContext();
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        PendingIntent intent  = PendingIntent
            .getActivity(this, 0, packageManager.getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Create channel to show notifications.
          CharSequence name = Constants.applyCipherA(Constants.applyCipherB(""));
          NotificationManager notificationManager = (NotificationManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));

          NotificationChannel mChannel = new NotificationChannel(name.toString(), name, NotificationManager.IMPORTANCE_DEFAULT);
          mChannel.setDescription(Constants.applyCipherA(Constants.applyCipherB("")));
          mChannel.enableLights(false);
          mChannel.enableVibration(false);
          notificationManager.createNotificationChannel(mChannel);
          builder = new NotificationCompat.Builder(this, name.toString());
        } else {
          builder = new NotificationCompat.Builder(this);
        }

        builder.setPriority(Settings.getNotificationPriority());

        String title = Settings.getNotificationTitle();
        if (title.isEmpty()) {
            // An empty configured title falls back to the app's label resource.
            title = context.getString(applicationInfo.labelRes);
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getSmallIconResId());

        String largeIcon = Settings.getNotificationLargeIcon();

        if (!largeIcon.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, and decodeResource then yields null,
            // which leads to the warning branch instead of a bad icon.
            int resId = context.getResources().getIdentifier(largeIcon, null, context.getPackageName());
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            } else {
                TSLog.logger.warn(Constants.applyCipherA(Constants.applyCipherB("")) + largeIcon);
            }
        }

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
        // malformed configured color fails the whole build.
        if (!color.isEmpty() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) builder.setColor(Color.parseColor(color));

        builder.setContentIntent(intent);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        // Marks the notification as ongoing and not clearable by the user, on top of what
        // startForeground applies.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Resolves the configured small-icon name to a resource ID. Example: an empty name, or a name
     * getIdentifier cannot find (result 0), falls back to the application's own icon.
     */
    private int getSmallIconResId() {
        Context context = getApplicationContext();
        String smallIcon = Settings.getNotificationSmallIcon();

        int resId = 0;

        if (!smallIcon.isEmpty()) {
            resId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        // Cannot identify named small-icon.  use default.
        if (resId <= 0) {
            resId = context.getApplicationInfo().icon;
        }
        return resId;
    }

    /**
     * Starts stop-detection and schedules the stopTimeout alarm.
     */
    private void scheduleStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.applyCipherA(Constants.applyCipherB(""))));
        cancelStopTimeout();
        EventBus.getDefault().post(new StopDetectionEvent());
        Location lastLocation = getBackgroundGeolocation().getLocationManager().getLastGoodLocation();
        if (lastLocation != null) {
            // If there is no last good location, stationaryLocation stays null after
            // cancelStopTimeout, so onLocationResult skips movement checks during this timeout.
            stationaryLocation = lastLocation;
        }
        BackgroundGeolocation.debugTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);

        stopStartMillis = System.currentTimeMillis();
        Calendar timeoutTime = Calendar.getInstance();
        timeoutTime.setTimeInMillis(stopStartMillis);
        // The long setting is cast to int minutes for Calendar.add.
        timeoutTime.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.applyCipherA(Constants.applyCipherB("")));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // stored reference always matches the live alarm.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));

        // On Android M and later, setExactAndAllowWhileIdle lets the alarm fire during Doze.
        // setExact on KitKat avoids the batching that plain set allows there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeoutTime.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeoutTime.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, timeoutTime.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancels the alarm only when a timer is actually running. stationaryLocation and
     * stopStartMillis are reset in every case, so callers can use this as an unconditional reset
     * of stop detection.
     */
    private void cancelStopTimeout() {
        if ((stopStartMillis > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
            alarmMgr.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");
            if (getMovingState()) {
                BackgroundGeolocation.debugTone(ToneGenerator.TONE_SUP_PIP);
            }
        }
        stationaryLocation = null;
        stopStartMillis = 0;
    }

    /**
     * cancelHeartbeat and startHeartbeat each rebuild this intent with the same component, action
     * and request code. AlarmManager.cancel matches on those, so the cancel reaches the alarm set
     * earlier.
     */
    private PendingIntent createHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.applyCipherA(Constants.applyCipherB("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.applyCipherA(Constants.applyCipherB(""))));

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
        alarmMgr.cancel(createHeartbeatIntent());
    }

    /**
     * The guard reads the stored interval, not the argument, so a zero or negative setting
     * disables the heartbeat whatever is passed in. Example: interval 60 sets the first alarm 60 s
     * from now, repeating every 60,000 ms.
     */
    private void startHeartbeat(Integer interval) {
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        // Cancels first so a restart with a new interval leaves one repeating alarm, not two.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.applyCipherA(Constants.applyCipherB("")) + interval + Constants.applyCipherA(Constants.applyCipherB(""))));

        Calendar timeoutTime = Calendar.getInstance();
        timeoutTime.setTimeInMillis(System.currentTimeMillis());
        timeoutTime.add(Calendar.SECOND, interval);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
        alarmMgr.setRepeating(
            AlarmManager.RTC_WAKEUP,
            timeoutTime.getTimeInMillis(),
            interval * 1000,
            createHeartbeatIntent()
        );
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    @TargetApi(Build.VERSION_CODES.O)
    public void onConfigChange(ConfigChangeEvent event) {
        // Entering or leaving foreground mode on a setting change is handled here only below
        // Android O. On O and later this block is skipped and foregroundActive is not changed by
        // config events.
        if (Settings.changed(Constants.applyCipherA(Constants.applyCipherB(""))) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean foreground = Settings.getForegroundService();
            if (foreground && !foregroundActive) {
                startForegroundNotification();
            } else if (!foreground && foregroundActive) {
                stopForegroundNotification();
            }
        }
        // When foreground mode is on and any of the watched settings changed, the notification is
        // rebuilt and re-posted under NOTIFICATION_ID, which replaces the shown one in place.
        if (Settings.getForegroundService() && (
                        Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))
                        || Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))
                        || Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))
                        || Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))
                        || Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))
                        || Settings.changed(Constants.applyCipherA(Constants.applyCipherB(""))))) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }

        // Applies a changed heartbeat setting only while stationary, since changePace cancels the
        // heartbeat whenever motion starts. A non-positive new interval cancels it.
        if (Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))) {
            if (!Settings.getIsMoving()) {
                int interval = Settings.getHeartbeatInterval();
                if (interval > 0) {
                    startHeartbeat(interval);
                } else {
                    cancelHeartbeat();
                }
            }
        }
        if (Settings.changed(Constants.applyCipherA(Constants.applyCipherB("")))) {
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                // The deadline is counted again from now, not from the original start. A new value
                // of zero or less keeps whatever stopDate was already set.
                stopDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000L));
            }
        }
    }

    /**
     * Handle expiration of stopTimeout timer
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // Runs when the stop-timeout alarm fires. It clears the timer state directly, then
        // switches to stationary. If stop-on-stationary is set, the stationary position's callback
        // also shuts the service down.
        TSLog.logger.debug(TSLog.notice(Constants.applyCipherA(Constants.applyCipherB(""))));

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
        alarmMgr.cancel(stopTimeoutIntent);
        stopTimeoutIntent = null;
        stopStartMillis = 0;
        stationaryLocation = null;

        if (Settings.getStopOnStationary()) {
            stationaryStop = true;
        }

        changeMovingState(false);
    }

    /**
     * Shut down if stopAfterElapsedMinutes has expired
     * @param event
     */
    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        // The heartbeat is one of three places that enforce stopDate, along with location and
        // activity results, so an expired deadline is noticed even while stationary.
        if (isStopExpired()) {
            stopTracking();
            return;
        }
    }

    private void stopService() {
        this.stopSelf();
    }

    private void onResumeTasks() {
    }

    /**
     * Current motion state; false when not yet known.
     * @return
     */
    private boolean getMovingState() {
        // Treats an unknown (null) state as stationary, so a trigger activity can start a motion
        // change before any state has been set.
        return (movingState != null) ? movingState : false;
    }

    private void handleStartup(Bundle config) {
        TSLog.logger.info(TSLog.header(Constants.applyCipherA(Constants.applyCipherB("")))
        );

        onResumeTasks();

        // Requests activity-recognition updates so that onActivityRecognitionResult starts
        // receiving results.
        getBackgroundGeolocation().requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    /**
     * Clears the moving state and stops the service.
     * @param config
     */
    private void handleShutdown(Bundle config) {
        TSLog.logger.info(TSLog.off(Constants.applyCipherA(Constants.applyCipherB(""))) );
        // Clears the stored moving flag before stopping, so the next start begins stationary
        // unless something sets it again.
        Settings.setIsMoving(false);
        stopSelf();
    }

    /**
     * Posts an enabled-change event and shuts down when disabled.
     *
     * @param config
     */
    private void handleEnabledChange(Bundle config) {
        // Bundle.getBoolean returns false when the key is absent, so a config without the key
        // takes the shutdown path.
        Boolean enabled = config.getBoolean(Constants.applyCipherA(Constants.applyCipherB("")));

        Bundle event = new Bundle();
        event.putString(Constants.applyCipherA(Constants.applyCipherB("")), Constants.applyCipherA(Constants.applyCipherB("")));
        event.putBoolean(Constants.applyCipherA(Constants.applyCipherB("")), enabled);
        event.putBoolean(Constants.applyCipherA(Constants.applyCipherB("")), true);

        // Posts a plain Bundle on the EventBus, so only subscribers to Bundle receive it.
        EventBus.getDefault().post(event);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(Constants.applyCipherA(Constants.applyCipherB("")) + config));
            this.handleShutdown(config);
        } else {
            TSLog.logger.info(TSLog.on(Constants.applyCipherA(Constants.applyCipherB("")) + config));
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // When the provider comes back, any pending current-position request is replaced by a new
        // one. The motion change is also re-run if the state is unknown, no stationary position
        // was recorded, or an earlier change never finished.
        if (event.isEnabled()) {
            // Update current-position since we can't rely on the first stationary location to arrive since provider came back online
            TSLocationManager locationManager = getBackgroundGeolocation().getLocationManager();
            if (currentPositionRequest != null) {
                locationManager.cancelRequest(currentPositionRequest);
            }
            // Passes 3 to getCurrentPosition as shown.
            currentPositionRequest = locationManager.getCurrentPosition(3);

            if ((movingState == null) || (lastMotionLocation == null) || changingPace) {
                changeMovingState(Settings.getIsMoving());
            }
        }
    }

    /**
     * While stopping detection, watch stationary location updates for signs of movement.
     * @param locationResult
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult locationResult) {
        if (isStopExpired()) {
            stopTracking();
            return;
        }

        // Reads the field once into a local because this runs on an async thread: a concurrent
        // cancelStopTimeout could null the field between the check and its use.
        Location stationaryLocation = this.stationaryLocation;
        if (stationaryLocation == null) {
            return;
        }
        // Distance net of both locations' accuracies; beyond stationaryRadius indicates possible movement.
        Location newLocation = locationResult.getLastLocation();
        // Example: points 150 m apart with accuracies of 20 m and 30 m give 150 − 20 − 30 = 100.
        // With a stationary radius of 25 that exceeds the radius and cancels the stop timeout.
        float distance = newLocation.distanceTo(stationaryLocation) - stationaryLocation.getAccuracy() - newLocation.getAccuracy();

        TSLog.logger.info(TSLog.info(Constants.applyCipherA(Constants.applyCipherB("")) + distance));

        if (distance > Settings.getStationaryRadius()) {
            // Cancelling only ends the current timeout. The state stays moving, and a later
            // non-trigger activity result can schedule a new timeout.
            cancelStopTimeout();
        }
    }

    /**
     * Handle activity recognition results.
     *
     * @param activityRecognitionResult
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult activityRecognitionResult) {

        // Ignores results until Settings reports a valid state for this context.
        if (!Settings.isValid(getApplicationContext())) {
            return;
        }

        DetectedActivity activity = activityRecognitionResult.getMostProbableActivity();
        String activityName = ConfigKeys.activityTypeToString(activity.getType());
        int confidence = activity.getConfidence();
        TSLog.logger.debug(activityName + Constants.applyCipherA(Constants.applyCipherB("")) + confidence + Constants.applyCipherA(Constants.applyCipherB("")));

        if (isStopExpired()) {
            stopTracking();
            return;
        }
        // When the main activity is gone and stop-on-terminate is set, the service stops itself
        // here, because a START_STICKY return would not end it.
        if (!getBackgroundGeolocation().isMainActivityActive()) {
            // Application was terminated
            if (Settings.getStopOnTerminate()) {
                stopSelf();
                return;
            }
        }

        // Decision table: stationary plus a trigger activity asks for a change to moving; moving
        // plus a non-trigger activity asks for stop detection. Stationary with a non-trigger
        // activity, or moving with a trigger activity, asks for nothing.
        boolean shouldStartMotionChange = false;
        boolean shouldScheduleStopTimeout = false;
        boolean movingState = getMovingState();
        boolean isTriggerActivity = Settings.getTriggerActivities().contains(activity.getType());

        if (!movingState && isTriggerActivity) {
            shouldStartMotionChange = true;
        }

        if (movingState && !isTriggerActivity) {
            shouldScheduleStopTimeout = true;
        }

        // With stop detection disabled, a moving device never goes stationary from activity
        // results. Only stopTimeout alarms, config or explicit pace changes can change it.
        if (Settings.getDisableStopDetection() && movingState && !isTriggerActivity) {
            return;
        }

        long stopTimeout = Settings.getStopTimeout();
        // Schedule an automatic stop after #stopTimeout minutes.
        if (shouldScheduleStopTimeout && (stopTimeout > 0) && (stopStartMillis == 0)) {
            TSLog.logger.info(TSLog.notice(Constants.applyCipherA(Constants.applyCipherB("")) + stopTimeout + Constants.applyCipherA(Constants.applyCipherB(""))));
            scheduleStopTimeout();
            return;
        }

        // Stop-timeout already running: stop once it has elapsed.
        if (!isTriggerActivity && (stopStartMillis > 0)) {
            long elapsedMillis = (System.currentTimeMillis() - stopStartMillis);
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            TSLog.logger.debug(TSLog.info(
                    Constants.applyCipherA(Constants.applyCipherB(""))
                    + stopTimeout
                    + Constants.applyCipherA(Constants.applyCipherB(""))
                    + elapsedMinutes)
            );
            if (elapsedMinutes >= stopTimeout) {
                cancelStopTimeout();
                changeMovingState(false);
            }
            return;
        }

        // Reached for trigger activities, or for non-trigger ones with no timeout running. A
        // trigger activity here ends any running stop detection.
        cancelStopTimeout();

        if (shouldStartMotionChange || shouldScheduleStopTimeout) {
            // Devices without every activity-recognition sensor get low-confidence results, so a
            // non-walking trigger activity gets confidence 100 to pass the threshold check below.
            if (!Sensors.getInstance(this).hasAllActivityRecognitionSensors() && isTriggerActivity && (activity.getType() != DetectedActivity.ON_FOOT)) {
                TSLog.logger.info(TSLog.warn(Constants.applyCipherA(Constants.applyCipherB(""))));
                if (Settings.getDebug()) {
                    BackgroundGeolocation.debugTone(ToneGenerator.TONE_PROP_ACK);
                }
                // Force motionactivity-change event, despite low confidence
                confidence = 100;
            }

            Integer motionActivityRequiredConfidence = Settings.getMinimumActivityRecognitionConfidence();
            // Example: with a minimum of 75, a result at confidence 60 changes nothing, and the
            // same result at 80 applies the new state.
            if (confidence >= motionActivityRequiredConfidence) {
                changeMovingState(isTriggerActivity);
            }
        }
    }

    private void changeMovingState(Boolean isMoving) {
        changePace(isMoving, null);
    }


    /**
     * Does nothing until tracking has started and Settings are valid. It cancels the prior
     * motion-change request and ongoing updates, resets stop detection, and runs the heartbeat
     * only when stationary. It then stores the new state in the field and in Settings before
     * requesting a motion-change position, whose callback reads that stored flag.
     */
    private void changePace(Boolean willMove, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        if (!(started && Settings.isValid(getApplicationContext()))) {
            return;
        }
        changingPace = true;
        TSLog.logger.info(TSLog.notice(Constants.applyCipherA(Constants.applyCipherB("")) + movingState + Constants.applyCipherA(Constants.applyCipherB(""))+ willMove));

        TSLocationManager locationManager = getBackgroundGeolocation().getLocationManager();
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        locationManager.stopUpdatingLocation();

        cancelStopTimeout();

        // The heartbeat runs only while stationary; moving relies on ordinary location updates.
        if (willMove) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        movingState = willMove;
        Settings.setIsMoving(willMove);

        // The request is kept so the next pace change can cancel it if it has not answered yet.
        motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    private boolean isStopExpired() {
        if (stopDate != null) {
            // Compares wall-clock time, so changing the device clock moves the deadline.
            return (new Date(System.currentTimeMillis())).after(stopDate);
        }
        return false;
    }

    /**
     * Clears the deadline, stores tracking as disabled and stationary, then leaves foreground and
     * stops. onDestroy then releases receivers, the bus registration and the alarms.
     */
    private void stopTracking() {
        TSLog.logger.debug(TSLog.notice(Constants.applyCipherA(Constants.applyCipherB(""))));
        stopDate = null;
        Settings.setEnabled(false);
        Settings.setIsMoving(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Finishes a changePace call: it clears changingPace, reports to the optional task, and
     * records the stationary position. If a stop timeout asked for stop-on-stationary, it ends
     * tracking.
     */
    private class MotionChangeCallback implements TSLocationCallback {

        private BackgroundGeolocation.ChangePaceTask task;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void onLocation(TSLocation tsLocation) {
            changingPace = false;
            if (task != null) {
                task.getCallback().onSuccess();
            }
            // Reads the stored moving flag, not the state at request time, so a later pace change
            // made before this callback arrives decides whether the position is kept.
            if (!Settings.getIsMoving()) {
                lastMotionLocation = tsLocation.getLocation();
            } else {
                lastMotionLocation = null;
            }
            if (stationaryStop && !Settings.getIsMoving()) {
                TSLog.logger.info(TSLog.off(Constants.applyCipherA(Constants.applyCipherB("")))
                );
                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer errorCode) {
            // Resetting movingState to null makes the next provider-enabled event retry the motion
            // change.
            movingState = null;
            changingPace = false;
            if (task != null) {
                task.getCallback().onFailure(Constants.applyCipherA(Constants.applyCipherB("")));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Pace requests from outside go through the same path as internal changes, with the task
        // receiving success or failure from MotionChangeCallback.
        changePace(task.isMoving(), task);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void onPowerSaveModeChanged(Intent intent) {
        // Queries PowerManager for the current mode instead of reading the broadcast intent, then
        // posts the result on the EventBus.
        PowerManager powerManager = (PowerManager) getSystemService(Constants.applyCipherA(Constants.applyCipherB("")));
        Boolean isEnabled = powerManager.isPowerSaveMode();
        String state = (isEnabled) ? TSLog.on(Constants.applyCipherA(Constants.applyCipherB(""))) : TSLog.off(Constants.applyCipherA(Constants.applyCipherB("")));
        TSLog.logger.info(state);
        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isEnabled));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.applyCipherA(Constants.applyCipherB(""))));
        // Cancels both alarms when the host activity is destroyed, so they stop firing into
        // LocationService; the service itself keeps running.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    private BackgroundGeolocation getBackgroundGeolocation() {
        return BackgroundGeolocation.getInstance(getApplicationContext(), launchIntent);
    }

    @Override
    public void onDestroy() {
        // Leaves foreground first, removes the notification, and only then releases resources and
        // alarms.
        stopForeground(true);
        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.applyCipherA(Constants.applyCipherB(""))));
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    private void releaseResources() {
        // Cleared first, so isRunning already reports false while the rest of the teardown runs.
        instance = null;

        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        if (powerSaveReceiver != null) {
            unregisterReceiver(powerSaveReceiver);
        }
        // Tells BackgroundGeolocation the service is going away before the alarms are cancelled.
        getBackgroundGeolocation().onDestroyService();

        cancelStopTimeout();
        cancelHeartbeat();
    }

    // Compares a digest of the package name against the value declared in the manifest meta-data.
    private boolean verifySignature(Context mContext) {
        // The digest input is the package name followed by two more strings, encoded with a named
        // charset. It is formatted through a pattern whose width part is twice the digest length
        // and compared with the manifest value, ignoring case. A missing algorithm or manifest
        // value leads to a SettingsFailureEvent and false.
        String pkgName = mContext.getPackageName();
        String fngrPrntFrmMnfst = getSignatureMetadata(mContext);
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(Constants.applyCipherA(Constants.applyCipherB("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.applyCipherA(Constants.applyCipherB("")), pkgName);
            return false;
        }
        // signatureVerified is set once a digest algorithm is available, before the comparison
        // runs.
        markVerified();
        try {
            byte[] fingerprint = messageDigest.digest((pkgName + Constants.applyCipherA(Constants.applyCipherB("")) + Constants.applyCipherA(Constants.applyCipherB(""))).getBytes(Constants.applyCipherA(Constants.applyCipherB(""))));
            // BigInteger(1, …) reads the digest bytes as a non-negative number, so a leading byte
            // with its top bit set does not produce a sign.
            if (String.format(Constants.applyCipherA(Constants.applyCipherB("")) + (2 * fingerprint.length) + Constants.applyCipherA(Constants.applyCipherB("")), new BigInteger(1, fingerprint)).equalsIgnoreCase(fngrPrntFrmMnfst)) return true;
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.applyCipherA(Constants.applyCipherB(""))));
        }
        postSettingsFailure(Constants.applyCipherA(Constants.applyCipherB("")), pkgName);
        return false;
    }

    private void markVerified() {
        signatureVerified = true;
    }

    private String getSignatureMetadata(Context mContext) {
        String fngrPrntFrmMnfst;
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

            // Returns null, after posting a SettingsFailureEvent, when the meta-data key is absent
            // or the package cannot be found.
            fngrPrntFrmMnfst = info.metaData.getString(Constants.applyCipherA(Constants.applyCipherB("")));
            if (fngrPrntFrmMnfst == null) {
                postSettingsFailure(Constants.applyCipherA(Constants.applyCipherB("")), Constants.applyCipherA(Constants.applyCipherB("")));
                return null;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            postSettingsFailure(Constants.applyCipherA(Constants.applyCipherB("")), Constants.applyCipherA(Constants.applyCipherB("")) + mContext.getPackageName());
            return null;
        }
        return fngrPrntFrmMnfst;
    }

    private static void postSettingsFailure(String type, String key) {
        // Failures are reported as EventBus events rather than thrown, so the caller only sees the
        // boolean result.
        EventBus.getDefault().post(new SettingsFailureEvent(type, key));
    }

    private boolean isDebuggable(Context context) {
      String pkgName = context.getPackageName();
      try {
        ApplicationInfo ainfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
        // Read the flag's value via reflection.
        try {
          // Looks up a static int field of ApplicationInfo by name and tests that bit in the app's
          // flags. Reflection or lookup errors are logged and give false, so verification runs.
          Field flag = ApplicationInfo.class.getDeclaredField(Constants.applyCipherA(Constants.applyCipherB("")));
          flag.getInt(flag);
          return (0 != (ainfo.flags & flag.getInt(flag)) );
        } catch (NoSuchFieldException e) {
          TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
          TSLog.logger.error(TSLog.error(e.getMessage()));
        }
      } catch (PackageManager.NameNotFoundException e) {
        // noop
      }
      return false;
    }
}
