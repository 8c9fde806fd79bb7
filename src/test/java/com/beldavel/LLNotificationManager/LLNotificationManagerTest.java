/*
 * Robolectric tests of local notifications. Scheduling sets an alarm at the parsed date and
 * records its id under the key in preferences, and a firing alarm posts the notification.
 * Cancelling by key removes only that key's alarms and record. A bad date or an unknown icon name
 * ends with nothing shown.
 */
package com.beldavel.LLNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {
    /**
     * Written in the MM/dd/yyyy HH:mm:ss form that the scheduler parses; any other form schedules
     * nothing.
     */
    private static final String DATE = "12/24/2030 18:30:00";
    private LLActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void startApp() throws Exception {
        activity = TestApp.start();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduledAlarmPostsTheNotificationWhenItFires() throws Exception {
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "bonus", "ic_notification", "Bonus", "Come back", DATE);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must trigger at the date as parsed in the device's default locale, to the
        // millisecond.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).parse(DATE).getTime(), alarm.getTriggerAtMs());
        // Each scheduled notification is remembered as the string of the hash of its id followed
        // by the date, in a set stored under LLNotificationManager. plus the key.
        assertEquals(new HashSet<>(java.util.Collections.singleton(String.valueOf(("bonus" + DATE).hashCode()))),
            LLCustomPreferences.getStringSet(activity, "LLNotificationManager.daily", null));

        alarms.fireAlarm(alarm);
        TestApp.idle();
        // The posted notification's id is that same hash, so the test can look it up directly.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(("bonus" + DATE).hashCode());
        assertEquals("Bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelRemovesEveryAlarmUnderTheKeyOnly() {
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "a", "ic_notification", "A", "a", DATE);
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "b", "ic_notification", "B", "b", DATE);
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("weekly", "c", "ic_notification", "C", "c", DATE);

        // Both daily alarms go and the weekly one stays; the daily record is removed entirely
        // rather than left as an empty set.
        LLNotificationManager.LLNotificationManagerCancelAllLocalNotificationWithKey("daily");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(LLCustomPreferences.getStringSet(activity, "LLNotificationManager.daily", null));

        // A key with nothing scheduled is ignored without error and touches no other alarm.
        LLNotificationManager.LLNotificationManagerCancelAllLocalNotificationWithKey("unknown");
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void badDateSchedulesNothingAndUnknownIconPostsNothing() {
        // A date in another format schedules no alarm and records nothing.
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "x", "ic_notification", "X", "x", "2030-12-24 18:30");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(LLCustomPreferences.getStringSet(activity, "LLNotificationManager.daily", null));

        // An icon name with no matching drawable still schedules an alarm, but when it fires no
        // notification is posted.
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "y", "no_such_icon", "Y", "y", DATE);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestApp.idle();
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
