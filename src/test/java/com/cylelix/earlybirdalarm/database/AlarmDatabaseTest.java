/*
 * Robolectric tests of the alarm database and the models stored in it. They cover seeding on a new
 * install, saving and reading back once, weekly and calendar-day alarms with how the cover flow
 * draws them, an open edit kept through recreation and a Parcel, an upgrade from a version 26
 * database, AlarmTime's next-ring times, and user sentences heard by SpeechDialog. Most tests
 * create a Host first so the app's services are registered before an activity opens the helper;
 * tearDown clears ORMLite's shared helper so the next test opens its database anew. The list and
 * editor are driven through their views, idling the main looper after each step.
 */
package com.cylelix.earlybirdalarm.database;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.speech.RecognizerIntent;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.Host;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.contract.Week;
import com.cylelix.earlybirdalarm.database.dao.AlarmInfoDao;
import com.cylelix.earlybirdalarm.database.dao.IrregularDayDao;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.database.model.Sentence;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.ui.activity.MainActivity;
import com.cylelix.earlybirdalarm.ui.activity.ManageSpeechDBActivity;
import com.cylelix.earlybirdalarm.ui.dialog.CalendarDialog;
import com.cylelix.earlybirdalarm.ui.dialog.SpeechDialog;
import com.cylelix.earlybirdalarm.util.AlarmUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmDatabaseTest {

    /**
     * Resource name parts in Sunday-first order, matching the ids array in assertDays.
     */
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    @After
    public void tearDown() {
        Host.endProcess();
    }

    /** Midnight of today plus the given number of days, as CalendarDialog stores a day. */
    private static long midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        // Setting year, month and date with a zero time drops today's hours; the milliseconds need
        // their own set.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // add rolls over month and year ends, so -1 on the 1st gives the previous month's last
        // day.
        c.add(Calendar.DATE, daysFromToday);
        return c.getTimeInMillis();
    }

    private static Week week(Week.Day... days) {
        Week week = new Week();
        for (Week.Day day : days) {
            week.addDay(day);
        }
        return week;
    }

    /** The list item the cover flow shows for this alarm, found by the id its enable button carries. */
    private static View itemOf(MainActivity main, long alarmId) {
        ListView flow = (ListView) main.findViewById(R.id.cover_flow);
        // Skips the first and last positions; each position is selected and the looper idled so
        // its rows are laid out, since only visible children exist to search.
        for (int position = 1; position < flow.getCount() - 1; position++) {
            flow.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < flow.getChildCount(); i++) {
                View button = flow.getChildAt(i).findViewById(R.id.btn_enabled);
                // Long.valueOf boxes the id so equals compares Long to Long, and a null tag simply
                // fails the match.
                if (button != null && Long.valueOf(alarmId).equals(button.getTag())) {
                    return flow.getChildAt(i);
                }
            }
        }
        // Reached when no laid-out row carries the id.
        throw new AssertionError("alarm " + alarmId + " is not in the list");
    }

    /** Asserts each weekday image of a list item: week_<day> where coloured, else week_<day>_gray. */
    private static void assertDays(View item, boolean... coloured) {
        int[] ids = {R.id.iv_week_sun, R.id.iv_week_mon, R.id.iv_week_tue, R.id.iv_week_wed,
                R.id.iv_week_thu, R.id.iv_week_fri, R.id.iv_week_sat};
        for (int i = 0; i < 7; i++) {
            ImageView image = (ImageView) item.findViewById(ids[i]);
            // The drawable's resource entry name shows the state: Monday uncoloured must be
            // week_mon_gray.
            int res = shadowOf(image.getDrawable()).getCreatedFromResId();
            assertEquals("week_" + DAYS[i] + (coloured[i] ? "" : "_gray"),
                    item.getResources().getResourceEntryName(res));
        }
    }

    // Job 1: a new install has the seeded sentence categories and the nap-timer alarm.
    @Test
    public void newInstallHasSeededSentencesAndNapTimer() throws Exception {
        // Host registers the services before the activity opens the database.
        new Host();
        ManageSpeechDBActivity manage = Robolectric.buildActivity(ManageSpeechDBActivity.class).setup().get();

        TreeSet<String> seeded = new TreeSet<>();
        BufferedReader asset = new BufferedReader(new InputStreamReader(manage.getAssets().open("sentences")));
        for (String line; (line = asset.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                // Each non-blank asset line starts with a quoted category; the text from index 1
                // to the next single quote is taken, so a line 'abc',… gives abc.
                seeded.add(line.substring(1, line.indexOf('\'', 1)));
            }
        }
        Spinner categories = (Spinner) manage.findViewById(R.id.spn_categories);
        TreeSet<String> shown = new TreeSet<>();
        // The spinner's last entry is the new_category item, so it is left out here and checked on
        // its own below.
        for (int i = 0; i < categories.getCount() - 1; i++) {
            shown.add((String) categories.getItemAtPosition(i));
        }
        assertEquals(seeded, shown);
        assertEquals(manage.getString(R.string.new_category),
                categories.getItemAtPosition(categories.getCount() - 1));
        assertEquals(5, ((ListView) manage.findViewById(android.R.id.list)).getAdapter().getCount());

        AlarmInfoDao alarms = manage.getHelper().getAlarmInfoDao();
        AlarmInfo nap = alarms.readAlarmInfo(DbContract.NAP_TIMER_ID, manage.getHelper().getIrregularDayDao());
        assertEquals("23:59", nap.getTime().localizedString());
        assertEquals(AlarmUtil.getDefaultAlarmUri(), nap.getTone());
        assertEquals(70, nap.getVolume());
        assertEquals(5, nap.getSnoozeMinutes());
        // readAlarmInfo without an id returns nothing on a new install, so the nap timer is not
        // among the listed alarms.
        assertTrue(alarms.readAlarmInfo(manage.getHelper().getIrregularDayDao()).isEmpty());
    }

    // Job 2: once, weekly and calendar-day alarms read back equal and the list shows their days.
    @Test
    public void savedAlarmsReadBackEqualAndListShowsTheirDays() throws Exception {
        Host host = new Host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        host.idle();
        AlarmInfoDao alarms = main.getHelper().getAlarmInfoDao();
        IrregularDayDao days = main.getHelper().getIrregularDayDao();
        Calendar at = Calendar.getInstance();
        // Two hours ahead keeps the test time away from now.
        at.add(Calendar.HOUR_OF_DAY, 2);
        int h = at.get(Calendar.HOUR_OF_DAY), m = at.get(Calendar.MINUTE);
        // One alarm of each repeat type: once, weekly on Monday and Friday, and calendar days
        // tomorrow and two days on.
        AlarmTime[] times = {
                new AlarmTime(h, m, 0),
                new AlarmTime(h, m, 0, AlarmTime.REPEAT_WEEK, week(Week.Day.MON, Week.Day.FRI), new ArrayList<Long>()),
                new AlarmTime(h, m, 0, AlarmTime.REPEAT_IRREGULAR, new Week(),
                        new ArrayList<>(Arrays.asList(midnight(1), midnight(3)))),
        };
        long[] ids = new long[times.length];
        for (int i = 0; i < times.length; i++) {
            // loadDefaultAlarmInfo gives an unsaved info; writeAlarm saves it, and the id read
            // next is then the stored row's.
            AlarmInfo info = alarms.loadDefaultAlarmInfo(times[i]);
            main.writeAlarm(info);
            host.idle();
            ids[i] = info.getAlarmId();
            assertEquals(times[i], alarms.readAlarmInfo(ids[i], days).getTime());
        }

        controller.pause().resume();
        host.idle();
        View weekly = itemOf(main, ids[1]);
        assertEquals(View.VISIBLE, weekly.findViewById(R.id.vg_week).getVisibility());
        // Sunday first, so only Monday and Friday are coloured.
        assertDays(weekly, false, true, false, false, false, true, false);

        // A calendar alarm colours the chosen days from today through Saturday.
        View calendar = itemOf(main, ids[2]);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.iv_cal).getVisibility());
        boolean[] coloured = new boolean[7];
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; minus 1 gives the index into the
        // Sunday-first flags.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        for (int ahead : new int[]{1, 3}) {
            // Days past Saturday belong to next week and stay grey: on Thursday (index 4), +1 is
            // Friday (5) and +3 falls past 6, so only Friday is coloured.
            if (today + ahead < 7) {
                coloured[today + ahead] = true;
            }
        }
        assertDays(calendar, coloured);
        assertEquals(View.VISIBLE, itemOf(main, ids[0]).findViewById(R.id.vg_once).getVisibility());
    }

    /** Lets the editor drawer finish sliding open, as it does on a device. */
    private static void settle(Host host) {
        // Advancing the main looper's clock by one second runs the drawer's posted animation
        // frames; host.idle then runs any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
    }

    private static String repeatLabel(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_time_repeat)).getText().toString();
    }

    private static String wheels(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_time_am_pm)).getText() + " "
                + ((TextView) main.findViewById(R.id.tv_time_hour)).getText() + ":"
                + ((TextView) main.findViewById(R.id.tv_time_minute)).getText();
    }

    /** Taps a day in the open calendar dialog, moving to the next month first if needed, then OK. */
    private static void pickDay(long day) {
        CalendarDialog dialog = (CalendarDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        // A single next click covers any day in the following month, which is enough for
        // midnight(1).
        if (c.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            dialog.findViewById(R.id.btn_next).performClick();
        }
        MonthDisplayHelper month = new MonthDisplayHelper(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
        int date = c.get(Calendar.DATE);
        TableRow row = (TableRow) ((TableLayout) dialog.findViewById(R.id.tl_calendar))
                .getChildAt(month.getRowOf(date) + 1);
        row.getChildAt(month.getColumnOf(date)).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    // Job 3: an open edit survives recreation, and an AlarmInfo / AlarmTime survive a Parcel.
    @Test
    public void editorKeepsDaysAcrossRecreationAndParcel() throws Exception {
        Host host = new Host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        host.idle();
        main.findViewById(R.id.btn_new_alarm).performClick();
        settle(host);
        main.findViewById(R.id.rb_weekly).performClick();
        AlertDialog dow = ShadowAlertDialog.getLatestAlertDialog();
        // Items are clicked by Week.Day ordinal, so the dialog lists the days in that order.
        shadowOf(dow.getListView()).performItemClick(Week.Day.MON.ordinal());
        shadowOf(dow.getListView()).performItemClick(Week.Day.FRI.ordinal());
        dow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("Mon, Fri", repeatLabel(main));
        // Kept so that both restores below can be compared to the wheels as they were.
        String time = wheels(main);

        // A configuration change recreates the activity from the saved state in this process.
        main = controller.recreate().get();
        settle(host);
        assertEquals("Mon, Fri", repeatLabel(main));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_weekly)).isChecked());
        assertEquals(time, wheels(main));

        // The same edit now on calendar days, restored after the process died: the saved state
        // then comes back through a Parcel.
        main.findViewById(R.id.rb_calendar).performClick();
        pickDay(midnight(1));
        assertEquals(main.getString(R.string.calendar), repeatLabel(main));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the Bundle to a Parcel and reading it back makes every saved value go through
        // its Parcelable code, as after the process died; the class loader lets the app's classes
        // be found.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());
        // The old activity is torn down before a new one is built from the restored state.
        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        host.idle();
        assertEquals(main.getString(R.string.calendar), repeatLabel(main));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_calendar)).isChecked());
        assertEquals(time, wheels(main));
        main.findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        List<AlarmInfo> stored = main.getHelper().getAlarmInfoDao().readAlarmInfo(main.getHelper().getIrregularDayDao());
        // Only the restored edit was saved: one alarm, on calendar days, holding just tomorrow's
        // midnight.
        assertEquals(1, stored.size());
        AlarmTime savedTime = stored.get(0).getTime();
        assertEquals(AlarmTime.REPEAT_IRREGULAR, savedTime.getRepeatType());
        assertEquals(Collections.singletonList(midnight(1)), savedTime.getIrregularDays());

        // An AlarmTime (not part of AlarmInfo's parcel) round-trips on its own.
        for (AlarmTime t : new AlarmTime[]{savedTime, new AlarmTime(7, 30, 0, AlarmTime.REPEAT_WEEK,
                week(Week.Day.MON, Week.Day.FRI), new ArrayList<Long>())}) {
            Parcel p = Parcel.obtain();
            // writeParcelable records the class name, so readParcelable needs a loader that can
            // find AlarmTime.
            p.writeParcelable(t, 0);
            p.setDataPosition(0);
            assertEquals(t, p.readParcelable(AlarmTime.class.getClassLoader()));
        }
    }

    // Job 4: a v26 database (no name or background columns) upgrades and keeps its alarms.
    @Test
    public void version26DatabaseUpgradesAndKeepsItsAlarms() throws Exception {
        // Written before the host starts the services, which would open the database.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("earlybirdalarm");
        file.getParentFile().mkdirs();
        // Opened directly with SQLite so that the app's helper later finds an existing file at
        // version 26 and upgrades it.
        SQLiteDatabase v26 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v26.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled BOOLEAN,"
                + " time INTEGER, repeat_type INTEGER, days INTEGER, ring_url VARCHAR, ring_name VARCHAR,"
                + " sound BOOLEAN, vibrate BOOLEAN, volume INTEGER, snooze_cnt INTEGER, snooze_term INTEGER,"
                + " fadein BOOLEAN, dismiss_method VARCHAR, weather BOOLEAN, schedule BOOLEAN,"
                + " barcode_name VARCHAR, barcode_value VARCHAR, speech VARCHAR)");
        v26.execSQL("CREATE TABLE sentence (_id INTEGER PRIMARY KEY AUTOINCREMENT, category VARCHAR,"
                + " sentence VARCHAR, language VARCHAR, removable BOOLEAN)");
        v26.execSQL("CREATE TABLE irregular_days (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " alarm_id BIGINT, date BIGINT)");
        String insert = "INSERT INTO alarms (_id, enabled, time, repeat_type, days, ring_url, ring_name,"
                + " sound, vibrate, volume, snooze_cnt, snooze_term, fadein, dismiss_method, weather,"
                + " schedule, barcode_name, barcode_value, speech)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, 1, 1, ?, 0, ?, 0, 'Default', 0, 0, 'None', '', '')";
        // Row 1 is not expected in the list read back below, which holds only row 2; the final
        // queryForId checks that NAP_TIMER_ID still exists after the upgrade.
        v26.execSQL(insert, new Object[]{1, 0, 86399, 1, 0, "", "Default", 70, 5});
        // Weekly on Monday and Friday at 06:45, volume 55, snooze 10 minutes.
        int monFri = (1 << Week.Day.MON.ordinal()) | (1 << Week.Day.FRI.ordinal());
        // time is in seconds since midnight: 6*3600+45*60 = 24300; repeat type 2 is expected back
        // as REPEAT_WEEK.
        v26.execSQL(insert, new Object[]{2, 1, 6 * 3600 + 45 * 60, 2, monFri, "content://tone/7", "Bell", 55, 10});
        // A calendar day stored for the weekly alarm must survive the upgrade too.
        v26.execSQL("INSERT INTO irregular_days (alarm_id, date) VALUES (?, ?)", new Object[]{2, midnight(2)});
        // Stored as SQLite's user_version, which the helper compares with its own version to
        // decide on an upgrade.
        v26.setVersion(26);
        v26.close();

        Host host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        // After upgrading, the file carries the helper's version, 28.
        assertEquals(28, main.getHelper().getReadableDatabase().getVersion());
        AlarmInfoDao alarms = main.getHelper().getAlarmInfoDao();
        List<AlarmInfo> list = alarms.readAlarmInfo(main.getHelper().getIrregularDayDao());
        assertEquals(1, list.size());
        AlarmInfo alarm = list.get(0);
        assertEquals(2, alarm.getAlarmId());
        // The name and background columns the upgrade adds read back as empty, not stretched and
        // not rotated.
        assertEquals("", alarm.getName());
        assertEquals("", alarm.getBgImage().toString());
        assertFalse(alarm.getBgImageStretch());
        assertEquals(0, alarm.getBgImageRotate());
        assertEquals(55, alarm.getVolume());
        assertEquals(10, alarm.getSnoozeMinutes());
        assertEquals(new AlarmTime(6, 45, 0, AlarmTime.REPEAT_WEEK, week(Week.Day.MON, Week.Day.FRI),
                new ArrayList<Long>()), alarm.getTime());
        assertEquals(Collections.singletonList(midnight(2)), alarm.getTime().getIrregularDays());
        assertNotNull(alarms.queryForId(DbContract.NAP_TIMER_ID));
    }

    // Week.NO_REPEATS and the weekly next occurrence: the first chosen day whose time is still ahead.
    @Test
    public void weeklyTimeRingsOnNextChosenDay() {
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.HOUR_OF_DAY, 1);
        // Milliseconds are zeroed because AlarmTime is built from whole hours, minutes and
        // seconds, so calendar() can match exactly.
        ahead.set(Calendar.MILLISECOND, 0);
        Calendar behind = Calendar.getInstance();
        behind.add(Calendar.HOUR_OF_DAY, -1);
        behind.set(Calendar.MILLISECOND, 0);
        Week.Day aheadDay = Week.calendarToDay(ahead.get(Calendar.DAY_OF_WEEK));
        Week.Day behindDay = Week.calendarToDay(behind.get(Calendar.DAY_OF_WEEK));
        // The modulo wraps the week, so ordinal 6 plus 2 gives ordinal 1.
        Week.Day twoDaysOn = Week.Day.values()[(aheadDay.ordinal() + 2) % 7];

        // Its own day with the time still ahead: that day, even with a later day chosen too.
        assertEquals(ahead.getTimeInMillis(), weekly(ahead, week(aheadDay, twoDaysOn)));
        // Only a later day: that day.
        Calendar expected = (Calendar) ahead.clone();
        expected.add(Calendar.DATE, 2);
        assertEquals(expected.getTimeInMillis(), weekly(ahead, week(twoDaysOn)));
        // Only its own day with the time gone: a week on.
        expected = (Calendar) behind.clone();
        expected.add(Calendar.DATE, 7);
        assertEquals(expected.getTimeInMillis(), weekly(behind, week(behindDay)));
        // A week whose days were all taken back equals NO_REPEATS and rings once, the next time.
        Week none = week(behindDay);
        // Taking back the only day leaves an empty week, which must equal NO_REPEATS.
        none.removeDay(behindDay);
        assertEquals(Week.NO_REPEATS, none);
        expected = (Calendar) behind.clone();
        expected.add(Calendar.DATE, 1);
        // behind is an hour ago, so with no days chosen the next time is one day on.
        assertEquals(expected.getTimeInMillis(), weekly(behind, none));
    }

    private static long weekly(Calendar at, Week days) {
        return new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND),
                AlarmTime.REPEAT_WEEK, days, new ArrayList<Long>()).calendar().getTimeInMillis();
    }

    // Calendar days all past make the time invalid; otherwise the first day still ahead is taken.
    @Test
    public void pastCalendarDaysAreInvalid() {
        AlarmTime past = new AlarmTime(12, 0, 0, AlarmTime.REPEAT_IRREGULAR, new Week(),
                new ArrayList<>(Arrays.asList(midnight(-3), midnight(-1))));
        // Both days fall before today, so no calendar day is left.
        assertFalse(past.hasValidIrregularDays());
        // and stay invalid when copied or passed through a Parcel
        assertFalse(new AlarmTime(past).hasValidIrregularDays());
        Parcel p = Parcel.obtain();
        p.writeParcelable(past, 0);
        p.setDataPosition(0);
        assertFalse(((AlarmTime) p.readParcelable(AlarmTime.class.getClassLoader())).hasValidIrregularDays());
        AlarmTime mixed = new AlarmTime(12, 0, 0, AlarmTime.REPEAT_IRREGULAR, new Week(),
                new ArrayList<>(Arrays.asList(midnight(-1), midnight(2))));
        assertTrue(mixed.hasValidIrregularDays());
        Calendar noon = Calendar.getInstance();
        noon.setTimeInMillis(midnight(2));
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // The past day is skipped, and the ring is noon of the day two days on, with minutes,
        // seconds and milliseconds zero from midnight().
        assertEquals(noon.getTimeInMillis(), mixed.calendar().getTimeInMillis());
    }

    // A sentence the user adds is stored with a language, so SpeechDialog can listen for it.
    @Test
    public void userSentenceCanBeReadAloud() throws Exception {
        new Host();
        ManageSpeechDBActivity manage = Robolectric.buildActivity(ManageSpeechDBActivity.class).setup().get();
        // The new sentence goes into whichever category the spinner shows at start.
        String category = (String) ((Spinner) manage.findViewById(R.id.spn_categories)).getSelectedItem();
        ((EditText) manage.findViewById(R.id.et_sentence)).setText("Open the window");
        manage.findViewById(R.id.btn_ok).performClick();

        List<Sentence> mine = new ArrayList<>();
        for (Sentence s : manage.getHelper().getSentenceDao().getAllSentenceListByCategory(category)) {
            if (s.getText().equals("Open the window")) {
                mine.add(s);
            }
        }
        assertEquals(1, mine.size());
        // A sentence the user adds is stored as removable.
        assertTrue(mine.get(0).isRemovable());
        SpeechDialog dialog = new SpeechDialog(manage, mine);
        Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // The locale string uses an underscore while the recognizer extra uses a hyphen, so en_US
        // must come through as en-US.
        assertEquals(Locale.getDefault().toString().replace('_', '-'),
                listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Open the window",
                ((TextView) dialog.findViewById(R.id.tv_msg2)).getText().toString());

        // With sentences in two languages, pass listens in the language of the one it shows.
        Sentence korean = new Sentence();
        korean.text = "좋은 아침";
        korean.language = "ko_KR";
        mine.add(korean);
        SpeechDialog mixed = new SpeechDialog(manage, mine);
        // Each pass is checked: the language asked for must be ko-KR exactly when the Korean
        // sentence is the one shown.
        for (int i = 0; i < 20; i++) {
            mixed.findViewById(R.id.btn_pass).performClick();
            boolean shown = ((TextView) mixed.findViewById(R.id.tv_msg2)).getText().toString().equals(korean.text);
            listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
            assertEquals(shown, "ko-KR".equals(listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)));
        }
    }
}
