package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {

    @TargetApi(3)
    public static void setAlarm(Context context, int timeInMIl, PendingIntent pendingIntent) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, timeInMIl, pendingIntent);
    }

    @TargetApi(3)
    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    @TargetApi(3)
    public static void scheduleService(Context context, int millis, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        setAlarm(context, millis, pendingIntent);
    }

    // Cancels the alarm that starts the given service with the given action.
    @TargetApi(3)
    public static void scheduleService(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        cancelAlarm(context, pendingIntent);
    }
}
