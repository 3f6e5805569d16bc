// Stand-in for Google Analytics' GoogleAnalytics entry point: hands out trackers that log hits
// instead of sending them; there is no network.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker's XML config; this stand-in reads nothing from it
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
