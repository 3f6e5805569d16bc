/*
 * Holds an alarm's clock time as a Calendar set to its next firing instant, together with how it
 * repeats: once, on chosen weekdays, or on a list of specific dates. The six-argument constructor,
 * which the three-argument one delegates to, ends by calling findNextOccurrence to push the
 * calendar past the current moment. The copy and parcel constructors keep the stored instant as it
 * is. Ordering compares only the calendar instant, while equality also needs the same repeat type
 * and matching repeat data. The formatting methods render that one calendar for lists,
 * notifications and a countdown, and snoozeInMillisUTC builds a one-shot time a given number of
 * minutes ahead.
 */
package com.cylelix.earlybirdalarm.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.contract.Week;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class AlarmTime implements Parcelable, Comparable<AlarmTime>
{

    /*
     * 一个闹钟类型，含有时、分、秒，还有闹钟的重复类型
     */

    public static final int REPEAT_ONCE = 1;
    public static final int REPEAT_WEEK = 2;
    public static final int REPEAT_IRREGULAR = 3;

    /**
     * Next firing instant, live and shared with callers through calendar(); findNextOccurrence
     * only moves its date, except for irregular repeats, where the date comes from the list.
     */
    private Calendar calendar;
    /**
     * Expected to be one of the three REPEAT_ constants; any other value makes findNextOccurrence
     * and equals throw.
     */
    private int repeatType;
    /**
     * Consulted by findNextOccurrence and equals only when repeatType is REPEAT_WEEK.
     */
    private Week daysOfWeek;
    /**
     * Day instants in milliseconds whose time of day gets replaced by the alarm's; the first entry
     * in list order that ends up after now is chosen.
     */
    private ArrayList<Long> irregularDays;

    //标志一个ir是否是valid，当ir所有时间都比当前时间小，即已经不可用了
    private boolean hasValidIrregularDays = true;

    public AlarmTime(int hourOfDay, int minute, int second,
                     int repeatType, Week daysOfWeek, ArrayList<Long> irregularDays)
    {
        calendar = Calendar.getInstance();
        //将时间设置为闹钟设置的时间
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        this.repeatType = repeatType;
        this.daysOfWeek = daysOfWeek;
        // Shallow copy, so later changes to the caller's list do not alter this alarm; a null list
        // throws NullPointerException here.
        this.irregularDays = (ArrayList<Long>)irregularDays.clone();
        findNextOccurrence();
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The time is not advanced again.
     */
    private AlarmTime(Parcel source) {
        calendar = (Calendar) source.readSerializable();
        repeatType = source.readInt();
        daysOfWeek = source.readParcelable(Week.class.getClassLoader());
        irregularDays = new ArrayList<Long>();
        source.readList(irregularDays, Long.class.getClassLoader());
        // Decodes the 1 or 0 that writeToParcel writes for the flag.
        hasValidIrregularDays = source.readInt() != 0;
    }

    /**
     * Copies the calendar, the Week and the list, but does not call findNextOccurrence, so a
     * copied past time stays in the past.
     */
    public AlarmTime(AlarmTime rhs) {
        calendar = (Calendar) rhs.calendar.clone();
        daysOfWeek = new Week(rhs.daysOfWeek);
        irregularDays = (ArrayList<Long>)rhs.irregularDays.clone();
        repeatType = rhs.repeatType;
        hasValidIrregularDays = rhs.hasValidIrregularDays;
    }

    /**
     * One-shot alarm with no weekdays and no dates.
     */
    public AlarmTime(int hourOfDay, int minute, int second) {
            this(hourOfDay, minute, second, REPEAT_ONCE, new Week(), new ArrayList<Long>());
    }

    /**
     * Assumes the calendar holds today's date at the alarm time, as the constructor sets it; the
     * first step turns a time already passed today into tomorrow, then the repeat type moves the
     * date further.
     */
    private void findNextOccurrence()
    {
        Calendar currTime = Calendar.getInstance();
        //首先会对时间设定进行一个初始的判断，如果闹钟时间已经被比当前时间小了，那么加一天
        //时间加一天后，如果发现此时仍小于当前系统时间，说明出bug了，程序会抛出一个异常
        if (calendar.before(currTime)) {
            // E.g. at 08:00 an alarm for 07:30 becomes 07:30 tomorrow, while one for 09:00 stays
            // today.
            calendar.add(Calendar.DATE, 1);
        }
        // With the calendar starting on today's date, one added day cannot leave it in the past,
        // so this only trips if that starting assumption is broken.
        if (calendar.before(currTime))
            throw new IllegalStateException("Inconsistent calendar.");

        switch (repeatType) {
            case REPEAT_ONCE:
                break;
            case REPEAT_WEEK:
                // A weekly alarm with no chosen days keeps the date chosen above, like a one-shot.
                if (daysOfWeek.equals(Week.NO_REPEATS))
                    return;
                // Tries as many consecutive dates as Week.Day has values, starting with the date
                // already chosen; e.g. for Monday and Wednesday with the calendar on Tuesday, one
                // added day lands on Wednesday and returns.
                for (int offset = 0; offset < Week.Day.values().length; offset++) {
                    Week.Day day = Week.calendarToDay(calendar.get(Calendar.DAY_OF_WEEK));
                    //查找最近的daysOfWeek
                    if (daysOfWeek.hasDay(day))
                        return;
                    //简单粗暴，直接加一天吧
                    calendar.add(Calendar.DATE, 1);
                }
                // Reached only when none of the checked dates is in daysOfWeek.
                throw new IllegalStateException("Didn't find a suitable date for alarm.");
            case REPEAT_IRREGULAR:
                // The time of day is saved first because setTimeInMillis below overwrites it with
                // the list entry's.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                for (long m : irregularDays) {
                    //this time is in the Calendar in current millis
                    calendar.setTimeInMillis(m);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, second);
                    //如果在这一天找到一个比当前时间大的闹钟时间
                    if (calendar.after(currTime))
                        return;
                }
                //如果没找到，hasValidIrregularDays设为false
                hasValidIrregularDays = false;
                // With no future entry, the calendar is left on the last listed date, or unchanged
                // for an empty list, and the cleared flag makes acknowledgeAlarm disable the
                // alarm.
                break;
            default:
                throw new IllegalStateException("Didn't find a suitable date for alarm.");
        }
    }

    @Override
    public int compareTo(AlarmTime another) {
            // Orders by instant alone, so repeat settings never affect sort order.
            return calendar.compareTo(another.calendar);
    }

    @Override
    public boolean equals(Object o) {
        boolean rtn = false;
        if (o instanceof AlarmTime) {
            AlarmTime rhs = (AlarmTime) o;
            // The instant and repeat type must both match before any repeat data is compared; for
            // REPEAT_ONCE nothing more is needed.
            if (calendar.equals(rhs.calendar) && repeatType == rhs.repeatType) {
                switch (repeatType) {
                    case REPEAT_ONCE:
                        rtn = true;
                        break;
                    case REPEAT_WEEK:
                        rtn = daysOfWeek.equals(rhs.daysOfWeek);
                        break;
                    case REPEAT_IRREGULAR:
                        rtn = irregularDays.equals(rhs.irregularDays);
                        break;
                    default:
                        // An unknown repeat type throws rather than returning false.
                        throw new IllegalStateException("Invalid exception");
                }
            }
        }
        return rtn;
    }

    @Override
    public String toString() {
        // Puts the locale's AM/PM marker before a 24-hour time, using the default locale and time
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("aHH:mm");
        return formatter.format(calendar.getTimeInMillis());
    }

    public String getHour() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        return formatter.format(calendar.getTimeInMillis());
    }

    public String getMinute() {
        SimpleDateFormat formatter = new SimpleDateFormat("mm");
        return formatter.format(calendar.getTimeInMillis());
    }

    /**
     * Ignores the date, so AlarmClockService treats a pending and a stored time on different days
     * as equal when their clock times match.
     */
    public int getHHMM() {
        // Minutes after midnight, e.g. 14:05 gives 14*60+5 = 845.
        return calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
    }

    public String notificationFormatString(Context context) {
        // Short weekday name and 12-hour time, e.g. Mon 7:05 AM in an English locale.
        final String formatString = "E h:mm a";
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        return formatter.format(calendar.getTime());
    }

    public String localizedString() {
        String formatString = "HH:mm";
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the live Calendar, so changes made by a caller move this alarm.
     */
    public Calendar calendar() {
            return calendar;
    }

    public Week getDaysOfWeek() {
            return daysOfWeek;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<Long> getIrregularDays() {
            return irregularDays;
    }

    /**
     * False once findNextOccurrence found no listed date after now.
     */
    public boolean hasValidIrregularDays() {
            return hasValidIrregularDays;
    }

    public int repeats() {
            return repeatType;
    }

    /*
     * 确定时间间隔
     */
    public String timeUntilString(Context c)
    {

        // Starts empty and collects only the non-zero units, each followed by a space, so a time
        // less than a second ahead gives an empty string.
        String alarmTimeString = "";
        Calendar currTime = Calendar.getInstance();
        //首先检测该闹钟时间是否已经失效，如果已失效，直接显示过时了就好了。。。
        if (calendar.before(currTime)) {
            // An instant already passed gets a fixed message instead of a countdown.
            alarmTimeString = c.getString(R.string.alarm_has_occurred);
        } else {
            //将其时间转换为秒进行相减
            long currentTime = currTime.getTimeInMillis() / 1000;
            // Each instant is truncated to whole seconds before subtracting.
            long plannedTime = calendar.getTimeInMillis() / 1000;
            long diffTime = (plannedTime - currentTime) / 60;
            // E.g. now 10:00:00 and planned 12:30:15 the next day: 95415 s apart, diffTime 1590
            // min, days 1, hours first holds the 150 leftover minutes, minutes 150 % 60 = 30,
            // seconds 15, then hours becomes 150 / 60 = 2.
            int days = (int) (diffTime / (60 * 24));
            int hours = (int) (diffTime % (60 * 24));
            int minutes = hours % 60;
            int seconds = (int) ((plannedTime - currentTime) % 60);
            hours = hours / 60;
            //直接按照（天-》时-》分-》秒）进行排列
            if (days == 1)
                alarmTimeString += c.getString(R.string.day, days) + " ";
            else if (days > 1) {
                alarmTimeString += c.getString(R.string.days, days) + " ";
            }
            if (hours == 1)
                alarmTimeString += c.getString(R.string.hour, hours) + " ";
            else if (hours > 1) {
                alarmTimeString += c.getString(R.string.hours, hours) + " ";
            }
            if (minutes == 1) {
                alarmTimeString += c.getString(R.string.minute, minutes) + " ";
            } else if (minutes > 1) {
                alarmTimeString += c.getString(R.string.minutes, minutes) + " ";
            }
            if (seconds == 1) {
                alarmTimeString += c.getString(R.string.second, seconds) + " ";
            } else if (seconds > 1) {
                alarmTimeString += c.getString(R.string.seconds, seconds) + " ";
            }
        }
        return alarmTimeString;
    }

    //静态方法创建用来实现小睡的一个时间
    //static 方法独立于对象的创建
    public static AlarmTime snoozeInMillisUTC(int minutesUntilSnoozeOver) {
        // Calendar.add rolls over hours and days, but only the hour, minute and second reach the
        // constructor, which rebuilds on today's date and moves a passed time to tomorrow; e.g.
        // 23:55 plus 10 minutes becomes 00:05 tomorrow. With 0 minutes the zeroed-second time is
        // normally just before now, so it also moves to the next day.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.add(Calendar.MINUTE, minutesUntilSnoozeOver);
        return new AlarmTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                             time.get(Calendar.SECOND));
    }

    public int describeContents() {
            return 0;
    }

    /*
     * 将对象需要的数据传到Parcel中，再重建时，其重建的顺序必须和给传进去数据的顺序相同
     */
    public void writeToParcel(Parcel dest, int flags) {
            // The order of writes must match the reads in the private Parcel constructor; the
            // Calendar goes through Java serialization.
            dest.writeSerializable(calendar);
            dest.writeInt(repeatType);
            dest.writeParcelable(daysOfWeek, 0);
            dest.writeList(irregularDays);
            dest.writeInt(hasValidIrregularDays ? 1 : 0);
    }

    /**
     * Used by Android to rebuild instances from a Parcel through the private constructor, which
     * does not recompute the next occurrence.
     */
    public static final Creator<AlarmTime> CREATOR = new Creator<AlarmTime>() {

        public AlarmTime createFromParcel(Parcel source) {
            return new AlarmTime(source);
        }

        public AlarmTime[] newArray(int size) {
                return new AlarmTime[size];
        }
    };

    /**
     * Does not call findNextOccurrence, so the calendar keeps the date chosen under the old repeat
     * type.
     */
    public void setRepeatType(int repeatType) {
            this.repeatType = repeatType;
    }

    public int getRepeatType() {
            return repeatType;
    }
}
