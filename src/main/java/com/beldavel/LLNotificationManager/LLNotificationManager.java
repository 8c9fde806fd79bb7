/*
 * Schedules local notifications through AlarmManager and shows them when the alarm fires. Static
 * entry points delegate to a singleton. Scheduling parses the date, registers a broadcast
 * PendingIntent carrying the notification's fields as extras, and records the notification's
 * integer id in a string set in preferences under a prefixed key. Cancelling reads that set back,
 * rebuilds a matching PendingIntent for each id, cancels it and removes the set. When an alarm
 * fires, the system creates this class as a receiver, and onReceive builds and posts the
 * notification from the extras. The scheduling and cancelling paths take their context from
 * LLActivity.selfInstance, so it must be set before they run.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LLNotificationManager extends BroadcastReceiver {
    private static final String TAG = LLNotificationManager.class.getSimpleName();
    private static final boolean TEST = false;
    /**
     * Extra keys shared by setLocalNotification, which writes them, and onReceive, which reads
     * them back.
     */
    private static final String NOTIFICATION_ID = "com.beldavel.LLNotificationManager.EXTRA_ID";
    private static final String NOTIFICATION_ICON = "com.beldavel.LLNotificationManager.EXTRA_ICON";
    private static final String NOTIFICATION_TITLE = "com.beldavel.LLNotificationManager.EXTRA_TITLE";
    private static final String NOTIFICATION_TEXT = "com.beldavel.LLNotificationManager.EXTRA_TEXT";
    private static final String NOTIFICATION_APP_BUNDLE_ID = "com.beldavel.LLNotificationManager.EXTRA_APP_BUNDLE_ID";
    /**
     * Dates passed to scheduling must be month/day/year with 24-hour time, each part separated
     * exactly as in this pattern.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    private static final String DEFAULT_ICON_RES_TYPE = "drawable";

    private Object _activity;
    private String _preferencesPrefix = "";

    /**
     * The holder class is initialized on its first access, so the instance is created once and
     * class initialization makes that thread-safe.
     */
    private static class Singleton {
        private static final LLNotificationManager instance = new LLNotificationManager();

        private static LLNotificationManager getInstance() {
            return instance;
        }
    }

    public LLNotificationManager(Activity activity) {

    }

    /**
     * The system needs a public no-argument constructor to create this receiver for each
     * broadcast, so onReceive runs on such an instance rather than on the singleton.
     */
    public LLNotificationManager() {
        LLCustomDebug.logDebug(TAG, "Start " + TAG);
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    // Single instance management

    private static LLNotificationManager getInstance() {
        return LLNotificationManager.Singleton.getInstance();
    }

    /**
     * The prefix is built once and cached. For example, key "daily" is stored under
     * "LLNotificationManager.daily".
     */
    private String getPreferencesPrefix() {
        if (_preferencesPrefix.isEmpty()) {
            _preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }
        return _preferencesPrefix;
    }

    private void cancelLocalNotifications(String key) {
        Activity currentActivity = this.getCurrentActivity();
        AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        // Extras are left off because PendingIntent matching ignores them. The same component plus
        // the stored request code identifies the alarm that was scheduled.
        Intent intent = new Intent(this.getCurrentActivity(), LLNotificationManager.class);
        Set<String> notificationIdSet = LLCustomPreferences.getStringSet(
            currentActivity, this.getPreferencesPrefix() + key, new HashSet<String>()
        );
        PendingIntent pendingIntent;
        for (String notificationId : notificationIdSet) {
            // The ids were stored with String.valueOf(int), so Integer.valueOf turns each one back
            // into the request code used when scheduling.
            pendingIntent = PendingIntent.getBroadcast(currentActivity, Integer.valueOf(notificationId), intent, 0);
            alarmManager.cancel(pendingIntent);
            LLCustomDebug.logDebug(TAG, "Cancel notification pendingIntent: " + pendingIntent.toString());
        }

        // Removing the set makes a second cancel with the same key a no-op.
        LLCustomPreferences.remove(currentActivity, this.getPreferencesPrefix() + key);
        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    public static void LLNotificationManagerCancelAllLocalNotificationWithKey (String key) {
        getInstance().cancelLocalNotifications(key);
    }

    private void scheduleLocalNotification(String key, String id, String icon, String title, String text, String date) {
        Date parsedDate;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            // Parsing uses the device's default locale and time zone. An unparseable string only
            // logs and returns, so no alarm is set and nothing is stored.
            parsedDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + date + ". Expected format: " + DATE_FORMAT);
            return;
        }
        LLCustomDebug.logDebug(TAG, "Set local notification for " + date + ", with key - " + key + ", and id - " + id);
        // The external id joins id and date, so one id scheduled for two dates gets two different
        // hash ids and two alarms. Two strings with equal hashCode share a request code, so the
        // later alarm replaces the earlier one.
        LLLocalNotification note = new LLLocalNotification((id + date), icon, title, text, parsedDate);
        this.setLocalNotification(note, parsedDate);
        // store id in preferences
        Activity currentActivity = this.getCurrentActivity();
        Set<String> set = LLCustomPreferences.getStringSet(
            currentActivity, this.getPreferencesPrefix() + key, new HashSet<String>()
        );
        // The set ignores duplicates, so scheduling the same id and date twice stores the id only
        // once under the key.
        set.add(String.valueOf(note.getId()));
        LLCustomPreferences.putStringSet(currentActivity, this.getPreferencesPrefix() + key, set);
    }

    public static void LLNotificationManagerScheduleLocalNotification(
        String key, String id, String icon, String title, String text, String date
    ) {
        getInstance().scheduleLocalNotification(key, id, icon, title, text, date);
    }

    private void setLocalNotification(LLLocalNotification notification, Date date) {
        Activity currentActivity = this.getCurrentActivity();
        Bundle args = new Bundle();
        args.putInt(NOTIFICATION_ID, notification.getId());
        // The package name lets onReceive build the app's launch intent. Without this extra,
        // onReceive shows nothing.
        args.putString(NOTIFICATION_APP_BUNDLE_ID, currentActivity.getPackageName());
        args.putString(NOTIFICATION_ICON, notification.getIconName());
        args.putString(NOTIFICATION_TEXT, notification.getText());
        args.putString(NOTIFICATION_TITLE, notification.getTitle());

        Intent intent = new Intent(currentActivity, LLNotificationManager.class);
        intent.putExtras(args);

        // Using the notification id as the request code keeps a distinct PendingIntent for each
        // notification, which cancelLocalNotifications later looks up the same way.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            currentActivity, notification.getId(), intent, 0
        );
        // RTC_WAKEUP treats this as wall-clock milliseconds and wakes the device. A time already
        // in the past fires at once.
        long futureInMillis = date.getTime();
        AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be delivered inexactly, so setExact is used there to fire at
        // the requested time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
        LLCustomDebug.logDebug(TAG, "PendingIntent has been setted: " + pendingIntent.toString()
            + " with notification id: " + String.valueOf(notification.getId()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle args = intent.getExtras();
        // Missing extras fall back to 0 or empty strings.
        int notificationId = args.getInt(NOTIFICATION_ID, 0);
        String icon = args.getString(NOTIFICATION_ICON, "");
        String title = args.getString(NOTIFICATION_TITLE, "");
        String text = args.getString(NOTIFICATION_TEXT, "");
        String appBundle = args.getString(NOTIFICATION_APP_BUNDLE_ID);
        // A null package name means the intent did not come from setLocalNotification, so no
        // notification is posted.
        if (appBundle != null) {
            Intent openApp = context.getPackageManager().getLaunchIntentForPackage(appBundle);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(openApp);
            // Every notification shares request code 0 with FLAG_UPDATE_CURRENT, so all of them
            // reuse one content PendingIntent that opens the app.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT
            );
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Look up the small icon among the app's drawable resources by name
            int resID = context.getResources().getIdentifier(
                icon, DEFAULT_ICON_RES_TYPE, context.getPackageName()
            );
            // getIdentifier returns 0 when no drawable has that name, including an empty name. In
            // that case only a log line is written and no notification appears.
            if (resID != 0) {
                builder.setSmallIcon(resID);
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = builder.build();
                // Posting with an id that is already shown replaces that notification.
                notificationManager.notify(notificationId, notification);
                LLCustomDebug.logDebug(TAG, "Show notification with id " + String.valueOf(notificationId));
            } else {
                String message = String.format(
                    "Failed show notification with id %s. Icon not found in resource path: /%s/%s",
                    String.valueOf(notificationId), DEFAULT_ICON_RES_TYPE, icon
                );
                LLCustomDebug.logDebug(TAG, message);
            }
        }
    }
}
