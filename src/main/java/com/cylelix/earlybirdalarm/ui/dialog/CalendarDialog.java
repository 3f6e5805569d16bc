/*
 * Shows one month as a 6 by 7 grid of day cells in which the user marks or unmarks future days of
 * that month. Marked days are kept as midnight timestamps in milliseconds. The constructor loads
 * colors and attaches click handlers. setSelectedDays must then be called before the dialog is
 * shown or navigated, because it copies the caller's list, creates the MonthDisplayHelper and
 * draws the grid. The previous and next buttons move the helper and redraw, and the caller reads
 * the result through getSelectedDays from its own OK listener.
 */
package com.cylelix.earlybirdalarm.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cylelix.earlybirdalarm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarDialog extends Dialog implements View.OnClickListener {
    private MonthDisplayHelper calendar;
    /**
     * Each entry is the time of 00:00:00.000 local time on a marked day, as built by
     * GregorianCalendar(year, month, day). contains and remove therefore only match values built
     * the same way.
     */
    private ArrayList<Long> selectedDays;
    private int color_selected_bg;
    private int color_today_text;
    private int color_curMonth_text;
    private int color_curMonth_bg;
    private int color_otherMonth_text;
    private int color_otherMonth_bg;
    private int color_sun_bg;
    private int color_sun_text;
    private int color_sat_bg;
    private int color_sat_text;
    private Context context;
    private Resources resources;

    public CalendarDialog(Context context) {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resources = context.getResources();
        setContentView(R.layout.calendar_dialog);

        initColors();
        initNavigationButtons();
        initDayButtons();
    }

    private void initColors() {
        color_selected_bg = resources.getColor(R.color.cal_selected_bg);
        color_today_text = resources.getColor(R.color.cal_today_text);
        color_curMonth_text = resources.getColor(R.color.cal_cur_month_text);
        color_curMonth_bg = resources.getColor(R.color.cal_cur_month_bg);
        color_otherMonth_text = resources.getColor(R.color.cal_other_month_text);
        color_otherMonth_bg = resources.getColor(R.color.cal_other_month_bg);
        color_sun_bg = resources.getColor(R.color.cal_sun_bg);
        color_sun_text = resources.getColor(R.color.cal_sun_text);
        color_sat_bg = resources.getColor(R.color.cal_sat_bg);
        color_sat_text = resources.getColor(R.color.cal_sat_text);
    }

    /**
     * The dialog does not close itself on OK or Cancel; the given listener decides what happens.
     */
    public void setOnOkClickListener(View.OnClickListener listener) {
        Button btn = (Button) findViewById(R.id.btn_ok);
        btn.setOnClickListener(listener);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        Button btn = (Button) findViewById(R.id.btn_cancel);
        btn.setOnClickListener(listener);
    }

    /**
     * Returns the dialog's own working list rather than a copy, so later clicks in the dialog
     * still change what the caller holds.
     */
    public ArrayList<Long> getSelectedDays() {
        return selectedDays;
    }

    private void initCalendar() {
        Calendar cal = Calendar.getInstance();
        calendar = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        displayCalendar();
    }

    private void initNavigationButtons() {
        Button btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.previousMonth();
                displayCalendar();
            }
        });

        Button btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.nextMonth();
                displayCalendar();
            }
        });
    }

    private void initDayButtons() {
        int row, col;
        TableRow trow;
        TextView tv;
        TableLayout tl_calendar = (TableLayout) findViewById(R.id.tl_calendar);

        // Table row 0 holds the week names, so the day cells are in rows 1 to 6. This dialog is
        // the click handler for every cell.
        for (row = 0; row <= 5; ++row) {
            trow = (TableRow) tl_calendar.getChildAt(row + 1);

            for (col = 0; col <= 6; ++col) {
                tv = (TextView) trow.getChildAt(col);
                tv.setOnClickListener(this);
            }
        }
    }

    private void displayCalendar() {
        TextView tv_year_month = (TextView) findViewById(R.id.tv_year_month);
        // The helper's month is zero based, so month index 2 is shown as 3 after the year and a
        // dot.
        tv_year_month.setText(calendar.getYear() + "." + (calendar.getMonth() + 1));

        int row, col, day;
        TextView tv;
        TableRow trow, tr_week;

        TableLayout tl_calendar = (TableLayout) findViewById(R.id.tl_calendar);

        // week name
        tr_week = (TableRow) tl_calendar.getChildAt(0);
        String week_name[] = context.getResources().getStringArray(R.array.lower_week_names);
        // getWeekStartDay returns a Calendar day constant from 1 to 7, and subtracting one turns
        // it into an array index. For example, a start value of 2 gives index 1, and the last
        // column wraps around to (1 + 6) % 7 = 0.
        int weekStartDayIndex = calendar.getWeekStartDay() - 1;

        for (col = 0; col < 7; ++col) {
            tv = (TextView) tr_week.getChildAt(col);
            tv.setText(week_name[(weekStartDayIndex + col) % 7]);
        }

        GregorianCalendar date;
        GregorianCalendar now = new GregorianCalendar();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        // now ends up one second before today's midnight, and its milliseconds are left unchanged.
        // As a result now.after(date) is true for every earlier day and false for today.
        now.add(Calendar.SECOND, -1);

        for (row = 0; row <= 5; ++row) {
            trow = (TableRow) tl_calendar.getChildAt(row + 1);

            for (col = 0; col < 7; ++col) {
                tv = (TextView) trow.getChildAt(col);
                day = calendar.getDayAt(row, col);
                tv.setText(Integer.toString(day));

                date = new GregorianCalendar(calendar.getYear(),
                        calendar.getMonth(),
                        day);

                // The past check comes before the month check, so past cells get the other-month
                // colors and never show the selected background, even if their time is in
                // selectedDays.
                if (now.after(date)) {
                    tv.setTextColor(color_otherMonth_text);
                    tv.setBackgroundColor(color_otherMonth_bg);
                } else {
                    // Weekend days of the shown month get their own text color. The selected
                    // background takes priority over the weekend and weekday backgrounds.
                    if (calendar.isWithinCurrentMonth(row, col)) {
                        if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                            tv.setTextColor(color_sun_text);
                        else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                            tv.setTextColor(color_sat_text);
                        else
                            tv.setTextColor(color_curMonth_text);

                        if (selectedDays.contains(date.getTimeInMillis())) {
                            tv.setBackgroundColor(color_selected_bg);
                        } else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                            tv.setBackgroundColor(color_sun_bg);
                        else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                            tv.setBackgroundColor(color_sat_bg);
                        else
                            tv.setBackgroundColor(color_curMonth_bg);
                    } else {
                        tv.setTextColor(color_otherMonth_text);
                        tv.setBackgroundColor(color_otherMonth_bg);
                    }
                }
            }
        }
    }

    /**
     * Toggles a day cell. The cell's tag holds its grid index from 0 to 41, so tag 15 gives row 2,
     * column 1. Cells of other months are ignored, and past days only show a toast. Otherwise the
     * day's midnight time is added to or removed from selectedDays, and only this cell's
     * background is repainted, without a full redraw.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.day:
                int index = Integer.parseInt((String) view.getTag());
                int row = index / 7;
                int col = index % 7;

                if (calendar.isWithinCurrentMonth(row, col)) {
                    GregorianCalendar date = new GregorianCalendar(
                            calendar.getYear(),
                            calendar.getMonth(),
                            calendar.getDayAt(row, col));
                    GregorianCalendar now = new GregorianCalendar();
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.add(Calendar.SECOND, -1);

                    if (now.after(date)) {
                        Toast.makeText(context, context.getString(R.string.past), Toast.LENGTH_SHORT).show();
                    } else {
                        if (selectedDays.contains(date.getTimeInMillis())) {
                            // The restored background follows the same weekend rule as
                            // displayCalendar, so a later redraw would paint the cell the same
                            // way.
                            if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                                view.setBackgroundColor(color_sun_bg);
                            else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                                view.setBackgroundColor(color_sat_bg);
                            else
                                view.setBackgroundColor(color_curMonth_bg);

                            // Removes the element equal to this timestamp, not an element by
                            // index.
                            selectedDays.remove(Long.valueOf(date.getTimeInMillis()));
                        } else {
                            view.setBackgroundColor(color_selected_bg);
                            selectedDays.add(date.getTimeInMillis());
                        }
                    }
                }
                break;
        }
    }

    public void setSelectedDays(ArrayList<Long> selectedDays) {
        // The caller's list must not be null. The dialog works on a clone, so marking days does
        // not touch the caller's list. The calendar then resets to the current month and redraws.
        this.selectedDays = (ArrayList<Long>) selectedDays.clone();
        initCalendar();
    }
}
