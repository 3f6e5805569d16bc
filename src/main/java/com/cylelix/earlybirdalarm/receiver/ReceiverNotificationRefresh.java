/*
 * Refreshes the notification with a repeating wall-clock alarm that broadcasts to this receiver,
 * and turns each broadcast into a refresh command for AlarmClockService. startRefreshing arms that
 * alarm and stopRefreshing cancels it.
 */
package com.cylelix.earlybirdalarm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylelix.earlybirdalarm.service.AlarmClockService;

/**
 * Refreshes the status-bar notification about once a minute, so the remaining time it shows stays
 * current.
 */
public class ReceiverNotificationRefresh extends BroadcastReceiver {
    private static final long REFRESH_INTERVAL = 60 * 1000;

    public static void startRefreshing(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC rather than RTC_WAKEUP, so a sleeping device is not woken for a refresh; the first
        // refresh comes one interval after now.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + REFRESH_INTERVAL,
                REFRESH_INTERVAL, refreshIntent(context));
    }

    public static void stopRefreshing(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(refreshIntent(context));
    }

    private static PendingIntent refreshIntent(Context context) {
        Intent intent = new Intent(context, ReceiverNotificationRefresh.class);
        // The same component and request code 0 every time give equal PendingIntents, which is
        // what lets stopRefreshing cancel the alarm that startRefreshing set.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmClockService.class);
        service.putExtra(AlarmClockService.COMMAND_EXTRA, AlarmClockService.COMMAND_NOTIFICATION_REFRESH);
        context.startService(service);
    }
}
