/*
 * Handles each alarm intent on a background worker, reading a boolean extra that says whether
 * tracking turns on or off. It loads settings and quits early when the scheduler is disabled.
 * Otherwise it stores the new enabled flag, asks the schedule manager to arm the next alarm from
 * the current time, then starts or stops geolocation and posts a ScheduleEvent with the resulting
 * state.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles schedule alarms by starting or stopping tracking.
 */
public class ScheduleAlarmService extends IntentService{
    public static String action = ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra defaults to false, so the alarm is handled as a stop.
        Boolean isEnabling = intent.getBooleanExtra(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")), false);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(this.getApplicationContext(), intent);
        // Settings must be loaded before the scheduler check and the enabled read below.
        Settings.load(this.getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + isEnabling));

        Settings.setEnabled(isEnabling);
        // The flag is saved first so scheduleNext gets the new value.
        TSScheduleManager.getInstance().scheduleNext(this.getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        if (isEnabling) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }
        EventBus.getDefault().post(new ScheduleEvent(isEnabling, Settings.getState()));
    }
}
