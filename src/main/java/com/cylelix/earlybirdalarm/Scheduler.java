/*
 * Finds every calendar event occurrence in the local day that contains the current time and turns
 * each provider row into a Schedule holding its title, begin and end millis. The context is kept
 * only so each call can reach the content resolver; nothing is cached, so every call queries the
 * calendar again.
 */
package com.cylelix.earlybirdalarm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.cylelix.earlybirdalarm.model.Schedule;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads today's events from the device calendar.
 */
public class Scheduler {
    private final Context context;

    public Scheduler(Context context) {
        this.context = context;
    }

    /**
     * The event instances from the start to the end of today, in time order; empty when there is
     * no calendar provider or no event.
     */
    public ArrayList<Schedule> getScheduleInADay() {
        ArrayList<Schedule> result = new ArrayList<>();
        // Zeroing the hour, minute, second and millisecond of the current local time gives
        // midnight at the start of today in the default time zone.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // end is the following midnight; adding a calendar day rather than 24 hours keeps it on
        // midnight on a day with a daylight-saving shift.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two path segments, begin millis and then end
        // millis, so the order of these two appends matters.
        ContentUris.appendId(builder, start.getTimeInMillis());
        ContentUris.appendId(builder, end.getTimeInMillis());
        String[] projection = {CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END};

        Cursor cursor = context.getContentResolver().query(builder.build(), projection, null, null,
                CalendarContract.Instances.BEGIN + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is the title, 1 the begin and 2
                // the end.
                result.add(new Schedule(cursor.getString(0), cursor.getLong(1), cursor.getLong(2)));
            }
            cursor.close();
        }
        return result;
    }
}
