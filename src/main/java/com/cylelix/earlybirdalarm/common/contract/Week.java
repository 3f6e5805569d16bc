/*
 * Holds seven flags indexed by Day ordinal, which callers set and test through addDay, removeDay
 * and hasDay, while calendarToDay maps a java.util.Calendar weekday onto that index. The copy
 * constructor and bitmask clone the array, so a copy never shares flags with its source. Equality
 * and hash compare the flags, and the Parcelable methods write and read the same boolean array so
 * a Week can be carried in an intent or bundle.
 */
package com.cylelix.earlybirdalarm.common.contract;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cylelix.earlybirdalarm.R;

import java.util.Arrays;

/**
 * The days of the week an alarm repeats on, one flag per Day ordinal.
 */
public class Week implements Parcelable {

    /**
     * Sunday first, so an ordinal is Calendar.DAY_OF_WEEK minus one. strWeek is the short name
     * used in the week_<name> drawables.
     */
    public enum Day {
        SUN("sun"), MON("mon"), TUE("tue"), WED("wed"), THU("thu"), FRI("fri"), SAT("sat");

        private final String strWeek;

        Day(String strWeek) {
            this.strWeek = strWeek;
        }

        public String strWeek() {
            return strWeek;
        }
    }

    /**
     * An all-false Week, for alarms that do not repeat.
     */
    public static final Week NO_REPEATS = new Week();

    private final boolean[] days;

    public Week() {
        days = new boolean[Day.values().length];
    }

    public Week(Week rhs) {
        days = rhs.days.clone();
    }

    public static Day calendarToDay(int calendarDayOfWeek) {
        // Calendar.SUNDAY is 1, so Calendar.MONDAY (2) gives index 1, MON; a value outside 1 to 7
        // throws ArrayIndexOutOfBoundsException.
        return Day.values()[calendarDayOfWeek - 1];
    }

    public void addDay(Day day) {
        days[day.ordinal()] = true;
    }

    public void removeDay(Day day) {
        days[day.ordinal()] = false;
    }

    public boolean hasDay(Day day) {
        return days[day.ordinal()];
    }

    /**
     * A copy of the flags in Day order.
     */
    public boolean[] bitmask() {
        return days.clone();
    }

    public String[] names(Context context) {
        // toString indexes this array by Day ordinal, so the resource needs seven names, in order
        // from Sunday.
        return context.getResources().getStringArray(R.array.lower_week_names);
    }

    /**
     * The chosen days' names joined by commas, e.g. "Mon, Fri".
     */
    public String toString(Context context) {
        // With no day set the loop appends nothing and the result is an empty string.
        String[] names = names(context);
        StringBuilder builder = new StringBuilder();
        for (Day day : Day.values()) {
            if (hasDay(day)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(names[day.ordinal()]);
            }
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Week && Arrays.equals(days, ((Week) o).days);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(days);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(days);
    }

    public static final Creator<Week> CREATOR = new Creator<Week>() {
        public Week createFromParcel(Parcel source) {
            Week week = new Week();
            // readBooleanArray fills the new seven-element array in place, and the parcel must
            // hold an array of that same length, which writeToParcel provides.
            source.readBooleanArray(week.days);
            return week;
        }

        public Week[] newArray(int size) {
            return new Week[size];
        }
    };
}
