// Stand-in for Google Analytics' Tracker: completes each hit with the current screen name and
// language and logs it under the tag "Analytics" instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private String screenName;
    private String language;

    Tracker() {
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** This stand-in never sends exception hits, so there is nothing to switch. */
    public void enableExceptionReporting(boolean enable) {
    }

    /** A null name leaves later hits without one. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        if (language != null && !hit.containsKey("&ul")) {
            hit.put("&ul", language);
        }
        Log.i(TAG, hit.toString());
    }
}
