/*
 * Opens ClockActivity when external power is connected, but only if the KEY_DEFAULT_CHK_DOCK
 * preference is on. Any other broadcast, or a power connection with that setting off, does
 * nothing.
 */
package com.cylelix.earlybirdalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cylelix.earlybirdalarm.ui.activity.ClockActivity;

/*
 * 用于检测手机是否插入电源
 */
public class BatteryStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean dockMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_DEFAULT_CHK_DOCK", false);
        if (dockMode && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            Intent i = new Intent(context, ClockActivity.class);
            // Starting an activity from a receiver's context needs NEW_TASK; CLEAR_TOP with
            // SINGLE_TOP reuses a ClockActivity already on top instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
            Log.i("EarlyBirdAlarm", "battery");
        }
    }
}
