/*
 * Sets up Android alarms for learning reminders from the weekly lesson grid in AppData, where each
 * day index (0 for Sunday to 6 for Saturday) holds one flag per hour. The type given at
 * construction picks one job in schedule: weekly first-lesson alarms, a next-lesson reminder, a
 * practice reminder, or a test reminder. Each alarm uses a fixed request code with
 * FLAG_UPDATE_CURRENT, so scheduling the same kind again replaces the pending alarm instead of
 * adding another.
 */
package com.veltario.phrasalverbs.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veltario.phrasalverbs.model.AppData;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationScheduler {
    private Context context;
    /**
     * One of 100, 200, 300 or 400; schedule matches it against those codes and does nothing for
     * any other value.
     */
    private int type;

    public NotificationScheduler(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Collects the flagged hours from the current hour to the end of today's list, then drops the
     * first when more than one is found. At 14:00 with lessons at 14, 16 and 19 the result is [16,
     * 19], while a lone [14] is kept. In the hour after midnight the result is always empty, since
     * hour 0 fails the check.
     */
    private ArrayList<Integer> getLessonHours(Calendar calendar) {
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        ArrayList<Integer> lessonHours = new ArrayList<>();

        ArrayList<Boolean> schedule = AppData.instance.getSchedule().get(toDayIndex(calendar));
        if (currentHour > 0 && currentHour < schedule.size())
            for (int i = currentHour; i < schedule.size(); i++) {
                if (schedule.get(i))
                    lessonHours.add(i);
            }
        if (lessonHours.size() > 1) {
            lessonHours.remove(0);
        }
        return lessonHours;
    }

    /**
     * Inverse of toDayIndex; any index outside 0 to 6 gives -1.
     */
    private int toCalendarDay(int day) {
        switch (day) {
            case 0:
                return Calendar.SUNDAY;
            case 1:
                return Calendar.MONDAY;
            case 2:
                return Calendar.TUESDAY;
            case 3:
                return Calendar.WEDNESDAY;
            case 4:
                return Calendar.THURSDAY;
            case 5:
                return Calendar.FRIDAY;
            case 6:
                return Calendar.SATURDAY;
        }
        return -1;
    }


    private int toDayIndex(Calendar calendar) {
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 0;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
        }
        return -1;
    }

    /**
     * Returns the first flagged hour, or the list size when none is set; for a 24-hour list that
     * is 24, which fails the < 24 test in scheduleNewDayAlarms.
     */
    private int firstLessonHour(int day) {
        ArrayList<Boolean> schedule = AppData.instance.getSchedule().get(day);
        int i = 0;
        do {
            if (schedule.get(i)) {
                return i;
            }
            i++;
        } while (i < schedule.size());
        return i;
    }

    /**
     * Returns the last flagged hour, or 25 when none is set, which the < 24 test in
     * scheduleTestAlarm reads as no lesson today.
     */
    private int lastLessonHour(int day) {
        ArrayList<Boolean> schedule = AppData.instance.getSchedule().get(day);
        int i = schedule.size() - 1;
        do {
            if (schedule.get(i)) {
                return i;
            }
        } while (--i >= 0);
        return 25;
    }

    /**
     * Gives each weekday its own code from 101 (Monday) to 107 (Sunday), used both as the weekly
     * alarm's request code and as the notification id to cancel; a null calendar means today.
     */
    public static int dayRequestCode(Calendar calendar) {
        if (calendar == null) calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 101;
            case Calendar.TUESDAY:
                return 102;
            case Calendar.WEDNESDAY:
                return 103;
            case Calendar.THURSDAY:
                return 104;
            case Calendar.FRIDAY:
                return 105;
            case Calendar.SATURDAY:
                return 106;
            case Calendar.SUNDAY:
                return 107;
        }
        return -1;
    }

    //creates an alarm for every day of the week
    private void scheduleNewDayAlarms() {
        // One pass per day in the grid; with seven days this registers up to seven weekly alarms,
        // one per request code.
        for (int i = 0; i < AppData.instance.getSchedule().size(); i++) {
            int firstLessonHour = firstLessonHour(i);

            //make calendar
            Calendar calendar = Calendar.getInstance();
            // This moves the date within the current week; a trigger already past moves on a week.
            calendar.set(Calendar.DAY_OF_WEEK, toCalendarDay(i));

            if (firstLessonHour < 24) {

                calendar.set(Calendar.HOUR_OF_DAY, firstLessonHour);
                calendar.set(Calendar.MINUTE, 5); //позже первого занятия
                calendar.set(Calendar.SECOND, 0);
                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                Intent notificationIntent = new Intent(context, NotificationReceiverNewDay.class);
                // The code is taken from the calendar after any week shift, which keeps the
                // weekday, so each day keeps its own code.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, dayRequestCode(calendar), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // set an alarm
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // 604800000 ms is 7 × 24 × 3600 × 1000, one week, so each alarm repeats on the
                // same weekday and time.
                if (manager != null) {
                    // note: each alarm a week only!!!
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 604800000L, pendingIntent);
                }
            } else {
                // With no lesson that day, only a notification posted under that day's code is
                // cleared.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(dayRequestCode(calendar));
                }
            }
        }
    }

    //alarm for the next lesson, while there are too few bookmarks
    private void scheduleNextLessonAlarm() {
        int lessonHour;

        Calendar calendar = Calendar.getInstance();

        ArrayList<Integer> lessonHours = getLessonHours(calendar);

        if (lessonHours.size() > 0) {
            // Reloads AppData before reading the counts; the lesson hours above were taken from
            // the instance as it stood before the reload.
            AppData.load(context);
            // Each bookmark counts as four learned words, and the reminder is set only while that
            // falls short of unit index times lesson index: 3 bookmarks give 12, below 2 × 7 = 14,
            // so an alarm is set.
            int learnedWords = AppData.instance.getBookmarks().size() * 4;
            int unitsNumber = AppData.instance.getUnitIndex() * AppData.instance.getLessonIndex();
            if (learnedWords < unitsNumber) {
                lessonHour = lessonHours.get(0);

                // The alarm goes on today's date at :55 of the earliest hour that getLessonHours
                // returns.
                calendar.set(Calendar.HOUR_OF_DAY, lessonHour);
                calendar.set(Calendar.MINUTE, 55);
                calendar.set(Calendar.SECOND, 0);

                Intent notificationIntent = new Intent(context, NotificationReceiverNextLesson.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 200, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // set an alarm
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (manager != null) {
                    manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            }
        }

    }

    //once a day, in the second-to-last remaining lesson hour
    private void schedulePracticeAlarm() {
        int lessonHour;

        Calendar calendar = Calendar.getInstance();

        ArrayList<Integer> lessonHours = getLessonHours(calendar);

        // Needs at least four remaining hours; with [10, 12, 15, 18] the alarm goes to 15:31.
        if (lessonHours.size() > 3) {
            lessonHour = lessonHours.get(lessonHours.size() - 2);
            calendar.set(Calendar.HOUR_OF_DAY, lessonHour);
            calendar.set(Calendar.MINUTE, 31);
            calendar.set(Calendar.SECOND, 0);

            Intent notificationIntent = new Intent(context, NotificationReceiverPractice.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 300, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // set an alarm
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    //once a day, in the last lesson hour of the day
    private void scheduleTestAlarm() {
        int lessonHour;

        Calendar calendar = Calendar.getInstance();

        // Uses the last flagged hour of today's full list, not only the hours still ahead.
        lessonHour = lastLessonHour(toDayIndex(calendar));
        if (lessonHour < 24) {

            // Seconds and milliseconds keep the current time's values, as only the hour and minute
            // are set.
            calendar.set(Calendar.HOUR_OF_DAY, lessonHour);
            calendar.set(Calendar.MINUTE, 20);

            Intent notificationIntent = new Intent(context, NotificationReceiverTest.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 400, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // set an alarm, unless the hour has already passed today
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null && calendar.after(Calendar.getInstance())) {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Reads the notification setting and the lesson grid from AppData.instance as it stands; only
     * the next-lesson job calls AppData.load.
     */
    public void schedule() {
        //check first
        if (AppData.instance.isSendNotifications(context)) {

            //choose the schedule to do
            if (type == 100) {
                scheduleNewDayAlarms();
            } else if (type == 200) {
                scheduleNextLessonAlarm();
            } else if (type == 400) {
                scheduleTestAlarm();
            } else if (type == 300) {
                schedulePracticeAlarm();
            }
        }
    }
}
