package com.cylelix.earlybirdalarm.play.analytics;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cylelix.earlybirdalarm.App;
import com.cylelix.earlybirdalarm.R;

import java.util.Locale;

public class TrackerManager {
    // Trackers with different analytics.xml have their own instance
    private static SparseArrayCompat<Tracker> TRACKERS = new SparseArrayCompat<>();

    /**
     * Get default tracker with analytics.xml
     */
    private static Tracker getTracker() {
        return getTracker(R.xml.analytics);
    }

    /**
     * Get tracker with an analytics config
     *
     * @param resId The resId of an analytics config
     */
    private static Tracker getTracker(int resId) {
        Tracker tracker = TRACKERS.get(resId, null);
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.get());
            tracker = analytics.newTracker(resId);
            // Language and exception reporting are set only when the tracker is created. A later
            // locale change is not picked up by a cached tracker.
            tracker.setLanguage(Locale.getDefault().getLanguage());
            tracker.enableExceptionReporting(false);
            TRACKERS.append(resId, tracker);
        }
        return tracker;
    }

    /**
     * Get screen name of Activity
     */
    public static String getScreenName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * Get screen name of Fragment
     */
    public static String getScreenName(Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }

    /**
     * Send a screen view named after a fragment
     */
    public static Tracker screen(Fragment fragment) {
        return screen(getScreenName(fragment));
    }

    /**
     * Set tracker screen name, and send a screen view
     */
    public static Tracker screen(String screenName) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The screen name is cleared after sending, so later hits on this shared tracker do not
        // carry it.
        tracker.setScreenName(null);
        return tracker;
    }

    /**
     * Send an event
     */
    public static Tracker event(String screenName, String category, String action) {
        return event(screenName, category, action, null, null);
    }

    /**
     * Send an event with a label
     */
    public static Tracker event(String screenName, String category, String action, String label) {
        return event(screenName, category, action, label, null);
    }

    /**
     * Send an event
     */
    public static Tracker event(String screenName,
                                String category,
                                String action,
                                String label,
                                Long value)
    {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
        // Label and value are optional. A null one is left off the hit.
        if (label != null) {
            builder.setLabel(label);
        }
        if (value != null) {
            builder.setValue(value);
        }
        tracker.send(builder.build());
        // Same reset as in screen(), for the same reason.
        tracker.setScreenName(null);
        return tracker;
    }
}
