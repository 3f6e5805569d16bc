package com.cylelix.earlybirdalarm.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * One calendar event of today.
 */
public class Schedule {
    private final String title;
    private final long start;
    private final long end;

    public Schedule(String title, long start, long end) {
        this.title = title;
        this.start = start;
        this.end = end;
    }

    /**
     * The line the clock and alarm screens show, e.g. "9:00 AM - 10:00 AM Meeting".
     */
    public String toString(Context context) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        return format.format(new Date(start)) + " - " + format.format(new Date(end)) + " " + title;
    }
}
