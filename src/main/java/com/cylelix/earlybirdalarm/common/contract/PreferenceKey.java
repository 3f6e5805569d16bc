/*
 * String keys for stored settings. Each value spells out its own constant name, so renaming a
 * constant in code is harmless. Changing a value, however, makes anything saved under the old
 * string unreachable through that key.
 */
package com.cylelix.earlybirdalarm.common.contract;

public class PreferenceKey {
    /**
     * Every key in this class must stay unique, or two settings would share one stored entry.
     */
    public static final String KEY_IS_FIRST = "KEY_IS_FIRST";
    public static final String KEY_MANAGE_SPEECH_DB = "KEY_MANAGE_SPEECH_DB";

    public static final String KEY_LAST_VERSION = "KEY_LAST_VERSION";

    public static final String KEY_ACCESS_LOCATION = "KEY_ACCESS_LOCATION";
    public static final String KEY_DISMISS_METHOD = "KEY_DISMISS_METHOD";
    public static final String KEY_VOLUME = "KEY_VOLUME";

    /**
     * The KEY_DEFAULT_ group covers ring, schedule, speech, background, barcode, weather, dismiss
     * method and the check flags; the values keep the same prefix.
     */
    public static final String KEY_DEFAULT_RING_NAME = "KEY_DEFAULT_RING_NAME";
    public static final String KEY_DEFAULT_RING_URI = "KEY_DEFAULT_RING_URI";
    public static final String KEY_DEFAULT_SCHEDULE = "KEY_DEFAULT_SCHEDULE";
    public static final String KEY_DEFAULT_SPEECH = "KEY_DEFAULT_SPEECH";
    public static final String KEY_DEFAULT_CHK_FADEIN = "KEY_DEFAULT_CHK_FADEIN";
    public static final String KEY_DEFAULT_CHK_VIBRATION = "KEY_DEFAULT_CHK_VIBRATION";
    public static final String KEY_DEFAULT_CHK_SOUND = "KEY_DEFAULT_CHK_SOUND";
    public static final String KEY_DEFAULT_BG_IMAGE_URL = "KEY_DEFAULT_BG_IMAGE_URL";
    public static final String KEY_DEFAULT_BG_IMAGE_STRETCH = "KEY_DEFAULT_BG_IMAGE_STRETCH";
    public static final String KEY_DEFAULT_BG_IMAGE_ROTATE = "KEY_DEFAULT_BG_IMAGE_ROTATE";
    public static final String KEY_DEFAULT_CHK_NOTIFICATION_ICON = "KEY_DEFAULT_CHK_NOTIFICATION_ICON";
    public static final String KEY_DEFAULT_BARCODE_NAME= "KEY_DEFAULT_BARCODE_NAME";
    public static final String KEY_DEFAULT_BARCODE_VALUE= "KEY_DEFAULT_BARCODE_VALUE";
    public static final String KEY_DEFAULT_WEATHER = "KEY_DEFAULT_WEATHER";
    public static final String KEY_DEFAULT_DISMISS_METHOD = "KEY_DEFAULT_DISMISS_METHOD";

    /**
     * Dock and snooze keys keep the KEY_DEFAULT_ prefix in their values as well.
     */
    public static final String KEY_DEFAULT_CHK_DOCK = "KEY_DEFAULT_CHK_DOCK";
    public static final String KEY_DEFAULT_SNOOZE_COUNT = "KEY_DEFAULT_SNOOZE_COUNT";
    public static final String KEY_DEFAULT_SNOOZE_TERM = "KEY_DEFAULT_SNOOZE_TERM";

    /**
     * The KEY_CLOCK_ keys form their own group, separate from the default keys above.
     */
    public static final String KEY_CLOCK_CHK_SCHEDULE = "KEY_CLOCK_CHK_SCHEDULE";
    public static final String KEY_CLOCK_CHK_WEATHER = "KEY_CLOCK_CHK_WEATHER";
    public static final String KEY_CLOCK_CHK_DATE = "KEY_CLOCK_CHK_DATE";
    public static final String KEY_CLOCK_CHK_SECONDS = "KEY_CLOCK_CHK_SECONDS";
    public static final String KEY_CLOCK_BACKGROUND_URI = "KEY_CLOCK_BACKGROUND_URI";
    public static final String KEY_CLOCK_BG_STRETCH = "KEY_CLOCK_BG_STRETCH";
    public static final String KEY_CLOCK_BG_ROTATE_COUNT = "KEY_CLOCK_BG_ROTATE_COUNT";

    // vacation mode
    public static final String KEY_CHK_VACATION_MODE = "KEY_CHK_VACATION_MODE";
}
