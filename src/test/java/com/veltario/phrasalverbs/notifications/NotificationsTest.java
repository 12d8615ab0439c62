/*
 * Tests NotificationScheduler, which reads the weekly schedule in AppData and sets alarms through
 * AlarmManager: the scheduler built with 400 sets one alarm at today's last scheduled hour, and
 * the one built with 100 sets a weekly repeating alarm for each day's first hour. Times are made
 * predictable by moving the default time zone so the local clock reads a chosen hour. Other tests
 * fire the test alarm's broadcast into the receiver the manifest declares and check what it posts.
 * setUp and restoreTheSharedInstance keep the shared AppData.instance and the default zone the
 * same for every test.
 */
package com.veltario.phrasalverbs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.model.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The alarms NotificationScheduler sets from the weekly schedule, and what a receiver posts when
 * its alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    /**
     * The zone in place when the test instance is built, put back after each test because
     * localHour changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The instance is shared with other tests, so notifications are switched on and the last
        // launch is set far back; then the clock is fixed at 10 local time.
        AppData.load(app);
        // Other tests share the instance: notifications on, the app last used long ago.
        AppData.instance.setSendNotifications(app, true);
        AppData.instance.setLastLaunchTime(app, 0);
        localHour(10);
    }

    /** Moves the default time zone so that the local clock reads this hour now. */
    public static void localHour(int hour) {
        // Offset is the wanted hour minus the UTC hour, brought into the range GMT allows from -12
        // to +14. With UTC at 23 and a wanted hour of 10, -13 becomes +11. With UTC at 3 and a
        // wanted hour of 22, 19 becomes -5. Only whole hours move, so the minutes are unchanged.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @After
    public void restoreTheSharedInstance() {
        TimeZone.setDefault(zone);
        AppData.instance.setSendNotifications(app, true);
        // Undoes the Sunday hour-7 slot the first test switches on.
        AppData.instance.getSchedule().get(0).set(7, false);
    }

    /**
     * A Calendar in the current default zone set to the given instant.
     */
    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Test
    public void theTestAlarmComesFromTodaysLastHourAndTheWeeklyOnesFromEachDaysFirst() {
        // Default schedule: 9, 12, 15, 18 and 21 every day. Sunday starts at 7 instead.
        AppData.instance.getSchedule().get(0).set(7, true);

        // At 10 local time, today's last scheduled hour, 21, is still ahead, so the test alarm
        // falls today at 21:20.
        new NotificationScheduler(app, 400).schedule();
        Calendar test = at(alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), test.get(Calendar.DAY_OF_YEAR));
        assertEquals(21, test.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, test.get(Calendar.MINUTE));

        // The weekly alarms follow: seven, one per day, each at that day's first hour plus 5
        // minutes, repeating every seven days.
        new NotificationScheduler(app, 100).schedule();

        List<ShadowAlarmManager.ScheduledAlarm> weekly = alarms.getScheduledAlarms();
        assertEquals(7, weekly.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : weekly) {
            Calendar time = at(alarm.triggerAtTime);
            // Sunday's first hour is now 7, every other day's is 9.
            assertEquals(time.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : 9, time.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, time.get(Calendar.MINUTE));
            assertEquals(7 * 24 * 60 * 60 * 1000L, alarm.interval);
        }
    }

    @Test
    public void anHourAlreadyPastGetsNoTestAlarmAndItsWeeklyAlarmMovesOnAWeek() {
        // At 22 local time, 21 has already passed, so no test alarm is set.
        localHour(22);
        new NotificationScheduler(app, 400).schedule();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        new NotificationScheduler(app, 100).schedule();
        assertEquals(7, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Every weekly alarm lies in the future, so a day whose first hour has passed starts a
            // week later.
            assertTrue(alarm.triggerAtTime > Calendar.getInstance().getTimeInMillis());
        }
    }

    @Test
    public void noAlarmsWhileNotificationsAreOff() {
        // With notifications off, neither scheduler sets an alarm.
        AppData.instance.setSendNotifications(app, false);
        new NotificationScheduler(app, 100).schedule();
        new NotificationScheduler(app, 400).schedule();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Fires the scheduled test alarm: its broadcast goes to the receiver the manifest declares,
     * created as Android creates it (Robolectric delivers no broadcast to manifest receivers).
     */
    private void fireTestAlarm() throws Exception {
        new NotificationScheduler(app, 400).schedule();
        // The pending intent's saved intent is the broadcast the alarm would send, naming the
        // receiver component.
        Intent broadcast = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0);
        // The manifest declares the receiver as not exported.
        assertFalse(receiver.exported);
        ((BroadcastReceiver) Class.forName(receiver.name).newInstance()).onReceive(app, broadcast);
    }

    @Test
    public void theFiredAlarmPostsOnItsChannelAndOpensTheMainScreen() throws Exception {
        // An empty process list means the app is not seen in the foreground, so the receiver
        // posts.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        fireTestAlarm();

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification goes out on the TEST channel, which the receiver created.
        assertEquals("TEST", posted.get(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("TEST"));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void staysSilentWhileTheAppIsInUseOrNotificationsAreOff() throws Exception {
        // Robolectric's process list shows the app in the foreground.
        fireTestAlarm();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        AppData.instance.setSendNotifications(app, false);
        // Called directly with a null intent: with notifications off the receiver posts nothing,
        // even with the app in the background.
        new NotificationReceiverTest().onReceive(app, null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aPracticeReminderWithAPhraseShowsAWordFromTheDictionary() {
        NotificationReceiverPractice practice = new NotificationReceiverPractice();
        // The context field is set by hand because onReceive, which would supply it, is not called
        // here.
        practice.context = app;
        // Building the content text for 1 picks the phrase that currentPhrase then holds.
        practice.getContentText(1);

        assertNotNull(practice.currentPhrase);
        // The big text ends with the first string of the phrase's first example list.
        assertTrue(practice.getBigText(1).endsWith(practice.currentPhrase.getExamples().get(0).get(0)));
    }
}
