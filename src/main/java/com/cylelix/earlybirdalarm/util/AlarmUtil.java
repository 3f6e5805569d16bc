/*
 * Gives RingtoneManager's Uri for the system default alarm sound.
 */
package com.cylelix.earlybirdalarm.util;

import android.media.RingtoneManager;
import android.net.Uri;

public class AlarmUtil {

    /**
     * The system's default alarm sound.
     */
    public static Uri getDefaultAlarmUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }
}
