/*
 * Schedules and cancels one-shot AlarmManager alarms. The service variants build a PendingIntent
 * for the given service class and action with request code 0, then pass it to scheduleAlarm or
 * cancelAlarm. A cancel therefore only matches an alarm scheduled with the same class and action.
 * Scheduling again with a matching intent replaces the earlier alarm.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmScheduler {

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void scheduleAlarm(final Context context, final long triggerAtMillis, final PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads triggerAtMillis as wall-clock milliseconds since the epoch and wakes
        // the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void cancelAlarm(final Context context, final PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void scheduleServiceAlarm(final Context context, final long triggerAtMillis, final Class<?> serviceClass, final String action) {
        final Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        scheduleAlarm(context, triggerAtMillis, pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void cancelServiceAlarm(final Context context, final Class<?> serviceClass, final String action) {
        final Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        // Built the same way as in scheduleServiceAlarm, so AlarmManager treats it as the same
        // PendingIntent and cancels that alarm.
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        cancelAlarm(context, pendingIntent);
    }
}
