package com.cylelix.earlybirdalarm.common;

import android.content.Context;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.model.AlarmTime;

public class AppSettings {

    /**
     * The next-alarm text shown on the lock screen, or the no-alarm text when time is null.
     */
    public static String lockScreenString(Context context, AlarmTime time) {
        if (time == null) {
            return context.getString(R.string.no_pending_alarms);
        }
        return time.notificationFormatString(context);
    }
}
