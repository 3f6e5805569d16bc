package com.cylelix.earlybirdalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylelix.earlybirdalarm.service.AlarmClockService;

/**
 * Starts AlarmClockService after a reboot, which loads the enabled alarms again, and after a time
 * zone change, which reschedules them.
 */
public class ReceiverDeviceBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmClockService.class);
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            service.putExtra(AlarmClockService.COMMAND_EXTRA, AlarmClockService.COMMAND_TIMEZONE_CHANGE);
        } else {
            service.putExtra(AlarmClockService.COMMAND_EXTRA, AlarmClockService.COMMAND_DEVICE_BOOT);
        }
        context.startService(service);
    }
}
