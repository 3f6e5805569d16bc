/*
 * Holds the views of one alarm list row and fills them from an AlarmInfo. The constructor looks up
 * every child view once. bind then sets the name, the enabled button background, alarm-id tags on
 * both buttons, four digit images and an AM/PM image for the time, and the repeat display. Digit
 * and weekday images are drawable resources found by name at run time. The repeat type chooses
 * between the once view, a weekday strip for weekly alarms, and the same strip plus a calendar
 * icon for irregular days.
 */
package com.cylelix.earlybirdalarm.ui.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.contract.Week;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.model.AlarmTime;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmItemHolder {

    public TextView tvName;
    public ImageView ivHour1;
    public ImageView ivHour2;
    public ImageView ivMin1;
    public ImageView ivMin2;
    public ImageView ivAmPm;

    public Button btnEnabled;
    public Button btnRemove;

    public LinearLayout vgOnce;
    public LinearLayout vgWeek;
    /**
     * Seven weekday images indexed from Sunday at 0 to Saturday at 6.
     */
    public ImageView[] ivWeeks;
    public ImageView ivCal;


    private Resources resources;

    public AlarmItemHolder(View view) {
        this.resources = view.getResources();
        tvName = (TextView) view.findViewById(R.id.tv_name);
        ivHour1 = (ImageView) view.findViewById(R.id.iv_hour_1);
        ivHour2 = (ImageView) view.findViewById(R.id.iv_hour_2);
        ivMin1 = (ImageView) view.findViewById(R.id.iv_min_1);
        ivMin2 = (ImageView) view.findViewById(R.id.iv_min_2);
        ivAmPm = (ImageView) view.findViewById(R.id.iv_am_pm);

        btnEnabled = (Button) view.findViewById(R.id.btn_enabled);
        btnRemove = (Button) view.findViewById(R.id.btn_remove);

        vgOnce = (LinearLayout) view.findViewById(R.id.vg_once);
        vgWeek = (LinearLayout) view.findViewById(R.id.vg_week);

        ivWeeks = new ImageView[7];
        ivWeeks[0] = (ImageView) view.findViewById(R.id.iv_week_sun);
        ivWeeks[1] = (ImageView) view.findViewById(R.id.iv_week_mon);
        ivWeeks[2] = (ImageView) view.findViewById(R.id.iv_week_tue);
        ivWeeks[3] = (ImageView) view.findViewById(R.id.iv_week_wed);
        ivWeeks[4] = (ImageView) view.findViewById(R.id.iv_week_thu);
        ivWeeks[5] = (ImageView) view.findViewById(R.id.iv_week_fri);
        ivWeeks[6] = (ImageView) view.findViewById(R.id.iv_week_sat);

        ivCal = (ImageView) view.findViewById(R.id.iv_cal);
    }

    /**
     * Maps a digit character to its drawable by name, so '7' becomes "time_number_7";
     * getIdentifier returns 0 when no such resource exists.
     */
    private int getNumberResId(Context context, char number) {
        int num = number - '0';
        return resources.getIdentifier(
                "time_number_" + num, "drawable", context.getPackageName()
        );
    }

    public void bind(AlarmInfo alarmInfo, boolean removable) {

        AlarmTime alarmTime = alarmInfo.getTime();

        tvName.setText(alarmInfo.getName());

        // Digits are read at indices 0, 1, 3 and 4, so the string is expected to hold a two-digit
        // hour, one separator and two-digit minutes.
        String timeStr = alarmTime.localizedString();
        btnEnabled.setBackgroundResource(alarmInfo.enabled() ?
                R.drawable.item_button_orange : R.drawable.item_button_gray
        );
        // The alarm id is stored as the tag of both buttons, so a click handler can read back
        // through getTag which alarm was hit.
        btnEnabled.setTag(alarmInfo.getAlarmId());

        // INVISIBLE rather than GONE keeps the button's space, so rows keep the same layout
        // whether or not removal is offered.
        btnRemove.setVisibility(removable ? View.VISIBLE : View.INVISIBLE);
        btnRemove.setTag(alarmInfo.getAlarmId());

        Context context = ivHour1.getContext();
        int imgHour1Id = getNumberResId(context, timeStr.charAt(0));
        int imgHour2Id = getNumberResId(context, timeStr.charAt(1));
        int imgMin1Id = getNumberResId(context, timeStr.charAt(3));
        int imgMin2Id = getNumberResId(context, timeStr.charAt(4));

        int imgAmPmId = R.drawable.time_am;
        // The hour is parsed from the first two characters, so "07:30" gives AM and "13:05" gives
        // PM.
        boolean isPm = Integer.parseInt(timeStr.substring(0, 2)) >= 12;
        if(isPm){
            imgAmPmId = R.drawable.time_pm;
        }

        ivHour1.setImageDrawable(resources.getDrawable(imgHour1Id));
        ivHour2.setImageDrawable(resources.getDrawable(imgHour2Id));
        ivMin1.setImageDrawable(resources.getDrawable(imgMin1Id));
        ivMin2.setImageDrawable(resources.getDrawable(imgMin2Id));
        ivAmPm.setImageDrawable(resources.getDrawable(imgAmPmId));

        // An unknown repeat type leaves the repeat views as they were last set.
        switch (alarmTime.getRepeatType()) {
            case AlarmTime.REPEAT_ONCE:
                bindRepeatTypeOnce();
                break;
            case AlarmTime.REPEAT_WEEK:
                bindRepeatTypeWeek(alarmTime);
                break;
            case AlarmTime.REPEAT_IRREGULAR:
                bindRepeatTypeIrregular(alarmTime);
                break;
            default:
                break;
        }
    }

    private void bindRepeatTypeOnce() {
        // Only the two groups are switched; ivCal and the weekday images keep their last state.
        vgOnce.setVisibility(View.VISIBLE);
        vgWeek.setVisibility(View.GONE);
    }

    private void bindRepeatTypeWeek(AlarmTime alarmTime) {
        Week week = alarmTime.getDaysOfWeek();
        for (Week.Day day : Week.Day.values()) {
            ImageView ivWeek = ivWeeks[day.ordinal()];
            int resId;
            // Days not in the weekly set use the "_gray" variant of the day's drawable name.
            if (!week.hasDay(day)) {
                resId = resources.getIdentifier(
                        "week_" + day.strWeek() + "_gray",
                        "drawable",
                        ivWeek.getContext().getPackageName()
                );
            }else{
                resId = resources.getIdentifier(
                        "week_" + day.strWeek(),
                        "drawable",
                        ivWeek.getContext().getPackageName()
                );
            }
            ivWeek.setImageResource(resId);
        }
        // The calendar icon is shown only for irregular alarms, so weekly alarms hide it.
        ivCal.setVisibility(View.GONE);
        vgOnce.setVisibility(View.GONE);
        vgWeek.setVisibility(View.VISIBLE);
    }

    private void bindRepeatTypeIrregular(AlarmTime alarmTime) {
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        // Clearing and then setting year, month and date gives midnight of today in the default
        // time zone. getTimeInMillis therefore matches only irregular days stored as that exact
        // midnight value.
        day.clear();
        day.set(Calendar.YEAR, today.get(Calendar.YEAR));
        day.set(Calendar.MONTH, today.get(Calendar.MONTH));
        day.set(Calendar.DATE, today.get(Calendar.DATE));
        // DAY_OF_WEEK runs from 1 on Sunday to 7 on Saturday.
        int startDow = day.get(Calendar.DAY_OF_WEEK);
        ArrayList<Long> irregularDays = alarmTime.getIrregularDays();

        // default: all gray
        for (Week.Day d : Week.Day.values()) {

            ImageView ivWeek = ivWeeks[d.ordinal()];
            int resId = resources.getIdentifier(
                    "week_" + d.strWeek()+"_gray",
                    "drawable", ivWeek.getContext().getPackageName()
            );
            ivWeek.setImageResource(resId);
        }

        // 8 - startDow steps walk from today to Saturday: on Wednesday (4) that is four days,
        // Wednesday to Saturday, and on Sunday all seven. Earlier days of this week stay gray.
        for (int i = 0; i < 8 - startDow; i++) {
            // DAY_OF_WEEK minus one indexes Week.Day.values(), starting from 0 on Sunday.
            Week.Day d = Week.Day.values()[day.get(Calendar.DAY_OF_WEEK) - 1];
            ImageView ivWeek = ivWeeks[d.ordinal()];
            if (irregularDays.contains(day.getTimeInMillis())) {
                int resId = resources.getIdentifier(
                        "week_" + d.strWeek(), "drawable",
                        ivWeek.getContext().getPackageName()
                );
                ivWeek.setImageResource(resId);
            }
            // Adding a date keeps the time at midnight while moving across month and year ends.
            day.add(Calendar.DATE,1);
        }
        ivCal.setVisibility(View.VISIBLE);
        vgOnce.setVisibility(View.GONE);
        vgWeek.setVisibility(View.VISIBLE);
    }


}
