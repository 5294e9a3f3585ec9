/*
 * Drives tracking from a timetable by keeping one pending exact alarm that tells
 * ScheduleAlarmService whether to begin or end tracking. Entries come from the JSON schedule in
 * Settings and are sorted by start into a shared list. scheduleNext looks at a given day, finds
 * the first entry active on it and arms the matching alarm. start, stop and reload switch the
 * persisted scheduler-enabled flag and the alarm together, and a config-change subscription
 * triggers reload; the list is cleared by reload and refilled lazily by start or scheduleNext
 * whenever it is empty.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {

    private static TSScheduleManager instance;

    private SimpleDateFormat dateFormat;

    private List<Schedule> schedules;

    /**
     * Set only while loadSchedules fills the list; start returns at once while it is true.
     */
    private boolean loading = false;

    /**
     * The first check runs unsynchronized; initInstance checks again under the class lock, so only
     * one instance is created when threads race.
     */
    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = initInstance();
        }

        return instance;
    }
    private synchronized static TSScheduleManager initInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    /**
     * Registers with the default EventBus so onConfigChange receives events; the isRegistered
     * check keeps a second construction from registering the same object twice.
     */
    public TSScheduleManager() {
        schedules = new ArrayList<>();

        dateFormat = new SimpleDateFormat(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")), Locale.US);

        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * ASYNC delivery runs this on a background thread, and a reload happens only when Settings
     * reports that the watched key changed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")))) {
            reload(event.getContext());
        }
    }

    /**
     * With an empty list it loads first and stops on failure; with a loaded list and the flag
     * already on it warns and does nothing. Otherwise it turns the flag on, logs every entry and
     * arms the next alarm from the current time and the current tracking state.
     */
    public synchronized void start(Context context) {
        if (loading) { return; }

        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
            return;
        }

        Settings.setSchedulerEnabled(true);

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
        for (Schedule event: schedules) {
            sb.append(TSLog.boxRow(event.toString()));
        }
        sb.append(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));

        // Log the entire schedule.
        TSLog.logger.info(sb.toString());

        scheduleNext(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }

    /**
     * Logs only if the scheduler was on, but always clears the flag and cancels the alarm, so
     * repeated calls leave the same state.
     */
    public void stop(Context context) {
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
        }

        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    /**
     * Clearing the list makes the next start or scheduleNext reread Settings; if the scheduler is
     * off, nothing is reloaded until one of those runs.
     */
    public synchronized void reload(Context context) {
        schedules.clear();

        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    public synchronized void scheduleNext(Context context, Calendar calendar, Boolean tracking) {
        // Ensure we are loaded.
        if (schedules.isEmpty() && !loadSchedules()) {
            stop(context);
            return;
        }

        // The seven-day limit stops the day-by-day recursion below, since each step adds a day.
        // Example: a calendar 7 days and 2 hours past now gives diffDays 7, and no alarm is set.
        long diff = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
        if (diffDays >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
            return;
        }
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + dow + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));

        Schedule scheduleEvent = null;
        // Entries are sorted by start, so the earliest active entry on this day wins.
        for (Schedule element : schedules) {
            if (element.isActiveAt(calendar)) {
                scheduleEvent = element;
                break;
            }
        }

        if (scheduleEvent != null) {
            // Inside the window: if not tracking, an alarm at the given time starts tracking; if
            // already tracking, the next alarm ends it at the entry's end.
            if (calendar.after(scheduleEvent.startCalendar) && calendar.before(scheduleEvent.endCalendar)) {
                if (!tracking) {
                    // We're in new event.  Start tracking
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
                    setAlarm(context, true, calendar);
                } else {
                    // We're still in a schedule and tracking.
                    // The next alarm will be the current schedule's end calendar.
                    setAlarm(context, false, scheduleEvent.endCalendar);
                }

            } else if (calendar.before(scheduleEvent.startCalendar)) {
                // Before the window: a tracking device is told to stop at the given time;
                // otherwise the alarm waits for the entry's start.
                if (tracking) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
                    setAlarm(context, false, calendar);
                } else {
                    setAlarm(context, true, scheduleEvent.startCalendar);
                }
            } else if (calendar.after(scheduleEvent.endCalendar)){
                // After the window: if not tracking, the search moves to midnight of the next day
                // and recurses. Example: Tuesday 18:00 after an entry ending at 17:00 becomes
                // Wednesday 00:00, with seconds and milliseconds left unchanged.
                if (tracking) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
                    setAlarm(context, false, calendar);
                } else {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    scheduleNext(context, calendar, tracking);
                }
            } else {
                // before and after are strict, so a time exactly equal to the start or end lands
                // here and no alarm is set.
                TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
            }
        } else {
            // No entry is active on this day: stop tracking now, or move to the next day and look
            // again.
            if (tracking) {
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
                setAlarm(context, false, calendar);
            } else {
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + dow + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                scheduleNext(context, calendar, tracking);
            }
        }
    }

    /**
     * PendingIntent matching ignores extras, so an Intent with the same component and request code
     * 0 matches the one armed in setAlarm.
     */
    private void cancelAlarm(Context context) {
        // Must match the service PendingIntent created in setAlarm for the cancel to take effect.
        PendingIntent pIntent = PendingIntent.getService(context.getApplicationContext(), 0, new Intent(context.getApplicationContext(), ScheduleAlarmService.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
        alarmManager.cancel(pIntent);
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so only the
     * latest alarm stays pending. The boolean extra tells the service whether this alarm starts or
     * stops tracking.
     */
    private void setAlarm(Context context, Boolean startingTracking, Calendar calendar) {
        context = context.getApplicationContext();
        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + (startingTracking ? ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) : ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))) + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + dateFormat.format(calendar.getTime()) + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));
        Intent intent = new Intent(context, ScheduleAlarmService.class);
        intent.putExtra(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")), startingTracking);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));

        // setExactAndAllowWhileIdle can fire in Doze on API 23+; setExact is used from API 19,
        // where plain set may be batched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        }
    }

    /**
     * Returns false on a null or empty array without touching the loading flag. Entries that fail
     * to parse are logged and skipped, and valid ones are appended, so callers call this only when
     * the list is empty.
     */
    private boolean loadSchedules() {
        JSONArray schedule = Settings.getSchedule();
        if ((schedule == null) || (schedule.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))));
            return false;
        }
        loading = true;
        for (int i = 0; i < schedule.length(); i++) {
            try {
                Schedule entry = new Schedule(schedule.getString(i));
                // Ignore Schedule entries that have ended.
                if (!entry.getDateRange() || !entry.hasEnded()) {
                    schedules.add(entry);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""))), e);
            }
        }
        // Order them by start date.
        Collections.sort(schedules, new Comparator<Schedule>() {
            public int compare(Schedule a, Schedule b) {
                return a.startCalendar.before(b.startCalendar) ? -1 : a.startCalendar.after(b.startCalendar) ? 1 : 0;
            }
        });
        loading = false;

        // True when at least one entry survived filtering; start and scheduleNext stop the
        // scheduler on false.
        return !schedules.isEmpty();
    }

    /**
     * Stops the scheduler only when stop-on-terminate is set, but always unregisters from the
     * EventBus so this instance gets no further config events.
     */
    public void onTerminate(Context context) {
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
