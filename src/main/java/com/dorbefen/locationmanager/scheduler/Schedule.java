package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {
    private static SimpleDateFormat formatter               = new SimpleDateFormat(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
    private static Pattern datePattern = Pattern.compile(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
    /**
     * Each Schedule instance has a start and end Calendar instance.
     */
    public Calendar startCalendar;
    public Calendar endCalendar;
    private List<Integer> days = new ArrayList<Integer>();

    /**
     * Does this schedule contain dates (vs. days)?
     */
    private boolean dateRange = false;

    public Schedule(String text) {
        parse(text);
    }

    /**
     * Is the given Calendar configured to trigger on this Schedule?
     * @returns true if "calendar" is before the end and, unless this is a date range, on a day set on the schedule.
     */
    public boolean isActiveAt(Calendar calendar) {
        if (!dateRange) {
            // Is our calendar on one of the scheduled days?  Align date info to be relative to the calendar provided.
            alignDates(calendar);
            if (!containsDay(calendar.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }

        return calendar.before(endCalendar);
    }
    /**
     * @returns whether the schedule is configured with dates and not "days of the week."
     */
    public boolean getDateRange() {
        return dateRange;
    }

    public boolean hasEnded() {
        Calendar currentCalendar = Calendar.getInstance(Locale.US);
        return currentCalendar.after(endCalendar);
    }

    /**
     * Forces the date value of this Schedule instance's startTime and endTime to match the date of the provided Calendar "c"
     * unless "this.dateRange" is set.  In the case of a date range, dates are already explicitly set and this method is a no-op.
     */
    public void alignDates(Calendar c) {
        if (dateRange) {
            return;
        }
        startCalendar.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
        startCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));

        endCalendar.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
        endCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));

        if (endCalendar.before(startCalendar)) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Parses the schedule text into start/end calendars and scheduled days.
     */
    private void parse(String text) {
        String[] components = text.split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
        startCalendar   = Calendar.getInstance(Locale.US);
        endCalendar     = Calendar.getInstance(Locale.US);

        if (components[0].contains(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")))) {
            // Either a date range or a range of days of the week.
            if (datePattern.matcher(components[0]).matches()) {
                this.dateRange = true;

                // Extract date(s). (y-m-d h:m)
                String[] dateParts = components[0].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));

                // Start date.
                startCalendar.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                startCalendar.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1); // Calendar months start at 0.
                startCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));

                // Test if another date follows
                if (datePattern.matcher(components[1]).matches()) {
                    String[] dateParts2 = components[1].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
                    endCalendar.set(Calendar.YEAR, Integer.parseInt(dateParts2[0]));
                    endCalendar.set(Calendar.MONTH, Integer.parseInt(dateParts2[1]) - 1); // Calendar months start at 0.
                    endCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts2[2]));

                    // Rebuild components[1] from the times that followed each date.
                    components[1] = dateParts[3] + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + dateParts2[3];

                } else {
                    // End Date is a single day.
                    endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
                    endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
                    endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
                }
            // Range of days of the week.
            } else {
                String[] dayParts = components[0].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
                Integer startDay = Integer.parseInt(dayParts[0]);
                Integer endDay = Integer.parseInt(dayParts[1]);

                // populate the days array with all days from startDay to endDay inclusive
                for (int i = startDay; i <= endDay; i++) {
                    days.add(i);
                }
            }
        } else {
            // A list of individual days.
            String[] dayParts = components[0].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));

            // populate an array of all of the day parts
            for (int i = 0; i < dayParts.length; i++) {
                days.add(Integer.parseInt(dayParts[i]));
            }
        }

        // pull "hours" out of the schedule and configure start/end timestamps.
        String[] timeParts = components[1].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));

        // Configure beginning time for Schedule
        String[] beginTime = timeParts[0].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
        startCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(beginTime[0]));
        startCalendar.set(Calendar.MINUTE, Integer.parseInt(beginTime[1]));
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        // Configure ending time for Schedule
        String[] endTime        = timeParts[1].split(ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")));
        endCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime[0]));
        endCalendar.set(Calendar.MINUTE, Integer.parseInt(endTime[1]));
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);

        // In a date range, an end time before the start time rolls over into the next day.
        if (dateRange && endCalendar.before(startCalendar)) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    @Override
    public String toString() {
        return ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + formatter.format(startCalendar.getTime()) + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + formatter.format(endCalendar.getTime()) + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC("")) + days + ScheduleEvent.decryptStringD(ScheduleEvent.decryptStringC(""));
    }
}
