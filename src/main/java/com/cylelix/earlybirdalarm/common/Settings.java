/*
 * Build-wide constants for package type, log tag and export folder name.
 */
package com.cylelix.earlybirdalarm.common;

public class Settings {
    public static final int PACKAGE_TYPE = 0;
    /**
     * Indexed by PACKAGE_TYPE; index 0, ANDROID_MARKET_AD, maps to "android_market_ad".
     */
    public static final String[] PACKAGE_TYPE_NAMES = { "android_market_ad" };

    public static final String LOG_TAG = "EarlyBirdAlarm";
    public static final String EXPORT_FOLDER = "EarlyBirdAlarm";

    public static final int ANDROID_MARKET_AD = 0;
}
