/*
 * Robolectric tests that drive the clock screen through the app's real activities and check the
 * digit images against the time, settings saved from the drawer into the default shared
 * preferences, drag-controlled window brightness, dock mode reacting to power broadcasts, spoken
 * time, and banner and analytics output. JUnit builds a new instance, and so a new Host, for every
 * test, and tearDown ends that Host's process afterwards. Most tests reach ClockActivity through
 * MainActivity's clock button so the first-run defaults are written first. After each click the
 * main looper is idled so posted work has run before anything is asserted. Analytics hits are read
 * back from log lines tagged "Analytics".
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.cylelix.earlybirdalarm.Host;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.tts.TimeReader;
import com.cylelix.earlybirdalarm.util.BitmapUtils;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockScreenTest {
    /**
     * Indexed by digit value, so a digit picks its own image: hour 19 shows NUMBERS[1] then
     * NUMBERS[9].
     */
    private static final int[] NUMBERS = {R.drawable.clock_number_0, R.drawable.clock_number_1,
            R.drawable.clock_number_2, R.drawable.clock_number_3, R.drawable.clock_number_4,
            R.drawable.clock_number_5, R.drawable.clock_number_6, R.drawable.clock_number_7,
            R.drawable.clock_number_8, R.drawable.clock_number_9};
    /**
     * The seconds pair uses its own digit set, so the assertions must not mix it with NUMBERS.
     */
    private static final int[] SECONDS = {R.drawable.clock_sec_number_0, R.drawable.clock_sec_number_1,
            R.drawable.clock_sec_number_2, R.drawable.clock_sec_number_3, R.drawable.clock_sec_number_4,
            R.drawable.clock_sec_number_5, R.drawable.clock_sec_number_6, R.drawable.clock_sec_number_7,
            R.drawable.clock_sec_number_8, R.drawable.clock_sec_number_9};
    /**
     * Starts at Sunday because Calendar.DAY_OF_WEEK counts Sunday as 1; the lookup subtracts one,
     * so Monday (2) maps to WEEK[1].
     */
    private static final int[] WEEK = {R.drawable.clock_week_sun, R.drawable.clock_week_mon,
            R.drawable.clock_week_tue, R.drawable.clock_week_wed, R.drawable.clock_week_thu,
            R.drawable.clock_week_fri, R.drawable.clock_week_sat};

    private final Host host = new Host();
    /**
     * Must stay below host, because field initializers run in order and this one reads host.app.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        Host.endProcess();
    }

    /** Opens the clock from the alarm list, as a user does; the list writes the first-run defaults. */
    private ActivityController<ClockActivity> openClock() {
        // MainActivity is set up and idled first so its start-up work, including the first-run
        // defaults, is done before the clock opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        main.findViewById(R.id.btn_clock).performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        // Fails here if the button started some other activity, instead of failing later on a
        // wrong screen.
        assertEquals(ClockActivity.class.getName(), started.getComponent().getClassName());
        // Passing the captured intent gives ClockActivity the same intent the app sent.
        ActivityController<ClockActivity> clock = Robolectric.buildActivity(ClockActivity.class, started).setup();
        host.idle();
        return clock;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling here lets anything the click posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int resId(Activity activity, int id) {
        // Works only for an ImageView whose drawable was made from a resource id, which the shadow
        // records; that id is what the test compares.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void digitsFollowTheTime() {
        ClockActivity clock = openClock().get();
        Calendar cal;
        long second;
        // Reads the time, lets the one-second tick fire, and tries again if the real clock has
        // meanwhile moved on to another second, so cal matches the second the screen drew.
        do {
            // The tick redraws from the real clock; compare with a time read in the same second.
            cal = Calendar.getInstance();
            second = cal.getTimeInMillis() / 1000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (System.currentTimeMillis() / 1000 != second);

        // Example: at 19:05:42 the expected images are NUMBERS 1 and 9, NUMBERS 0 and 5, SECONDS 4
        // and 2, and clock_pm because 19 is at least 12.
        int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE), s = cal.get(Calendar.SECOND);
        assertEquals(NUMBERS[h / 10], resId(clock, R.id.iv_hour_1));
        assertEquals(NUMBERS[h % 10], resId(clock, R.id.iv_hour_2));
        assertEquals(NUMBERS[m / 10], resId(clock, R.id.iv_min_1));
        assertEquals(NUMBERS[m % 10], resId(clock, R.id.iv_min_2));
        assertEquals(SECONDS[s / 10], resId(clock, R.id.iv_sec_1));
        assertEquals(SECONDS[s % 10], resId(clock, R.id.iv_sec_2));
        assertEquals(h >= 12 ? R.drawable.clock_pm : R.drawable.clock_am, resId(clock, R.id.iv_am_pm));
        assertEquals(WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1], resId(clock, R.id.iv_week));
    }

    @Test
    public void clockAndAlarmScreensTickInALocaleWithOtherDigits() {
        Locale locale = Locale.getDefault();
        // Persian in Iran formats numbers with digits other than ASCII 0-9, so the digit images
        // must still come out right.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            // Built without an intent and without MainActivity, so no first-run defaults are
            // written.
            ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
            AlarmNotificationActivity alarm = Robolectric.buildActivity(AlarmNotificationActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Only the tens digit of the hour is checked, on both screens.
            int tens = NUMBERS[Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 10];
            assertEquals(tens, resId(clock, R.id.iv_hour_1));
            assertEquals(tens, resId(alarm, R.id.iv_hour_1));
        } finally {
            // Restores the default even when an assertion fails, so later tests keep the original
            // locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void settingsDrawerSavesAndTheClockFollows() throws Exception {
        File image = File.createTempFile("clock", ".png");
        // Copies the bundled background picture to a temporary file so the gallery result points
        // to a real, decodable file URI; the relative path needs the module folder as working
        // directory.
        Files.copy(new File("src/main/res/drawable/clock_background.png").toPath(), image.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Uri imageUri = Uri.fromFile(image);

        ClockActivity clock = openClock().get();
        click(clock, R.id.btn_settings);
        // Starting from the first-run defaults, one click each turns the four display boxes off
        // and dock and stretch on, which is what the assertions below expect.
        for (int id : new int[]{R.id.cb_clock_date, R.id.cb_clock_weather, R.id.cb_clock_schedule,
                R.id.cb_clock_seconds, R.id.cb_dock, R.id.cb_stretch}) {
            click(clock, id);
        }
        click(clock, R.id.iv_bg_image);
        // The background-image dialog's gallery button must start an ACTION_PICK for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(clock).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the temporary file's URI as if the user had picked it in the gallery.
        shadowOf(clock).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(imageUri));
        // One rotation, so the saved rotate count is expected to be 1.
        click(clock, R.id.btn_rotate);
        click(clock, R.id.btn_setting_ok);

        for (String key : new String[]{"DATE", "WEATHER", "SCHEDULE", "SECONDS"}) {
            // The fallback is true, so an absent key fails too; only a stored false passes.
            assertFalse(key, pref.getBoolean("KEY_CLOCK_CHK_" + key, true));
        }
        assertTrue(pref.getBoolean("KEY_DEFAULT_CHK_DOCK", false));
        assertTrue(pref.getBoolean("KEY_CLOCK_BG_STRETCH", false));
        assertEquals(1, pref.getInt("KEY_CLOCK_BG_ROTATE_COUNT", 0));
        assertEquals(imageUri.toString(), pref.getString("KEY_CLOCK_BACKGROUND_URI", ""));
        // With seconds off the seconds row is gone, and with date, weather and schedule all off
        // the top row is gone too.
        assertEquals(View.GONE, clock.findViewById(R.id.ll_second).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.ll_setting_top).getVisibility());

        // The next launch reads them back.
        ClockActivity again = Robolectric.buildActivity(ClockActivity.class).setup().get();
        // This second activity has only the saved preferences to go on.
        assertEquals(View.GONE, again.findViewById(R.id.ll_second).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.ll_setting_top).getVisibility());
        // loading the background leaves no file open
        int open = new File("/proc/self/fd").list().length;
        // Twenty loads are done between two counts of this process's open file descriptors; a
        // stream left open per load would add twenty, while the margin of ten allows for unrelated
        // descriptors.
        for (int i = 0; i < 20; i++) {
            BitmapUtils.loadRotatedBitmap(again, imageUri, 1, 0);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        ImageView background = (ImageView) again.findViewById(R.id.iv_background);
        // Stretch on shows the background scaled to FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, background.getScaleType());
        // The picked image replaced the bundled background drawable.
        assertNotEquals(R.drawable.clock_background, resId(again, R.id.iv_background));
        click(again, R.id.btn_settings);
        // The drawer's check boxes are filled from the saved values when it opens.
        assertTrue(((CheckBox) again.findViewById(R.id.cb_dock)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_clock_seconds)).isChecked());

        // Date alone brings the top row back, seconds stay hidden.
        click(again, R.id.cb_clock_date);
        // Turning date back on is enough to show the top row, while weather and seconds stay
        // hidden.
        click(again, R.id.btn_setting_ok);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_setting_top).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_date).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.ll_weather).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.ll_second).getVisibility());
    }

    @Test
    public void recreatedWithTheDrawerOpenTheClockKeepsItsSettings() {
        ActivityController<ClockActivity> controller = openClock();
        ClockActivity clock = controller.get();
        // Turns seconds off and saves, then reopens the drawer so the activity is recreated while
        // it is open.
        click(clock, R.id.btn_settings);
        click(clock, R.id.cb_clock_seconds);
        click(clock, R.id.btn_setting_ok);
        click(clock, R.id.btn_settings);
        // Gives the drawer a second to finish opening before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((SlidingDrawer) clock.findViewById(R.id.sd_slider)).isOpened());

        // e.g. the device is turned while the drawer is open
        clock = controller.recreate().get();
        // The recreated activity is idled so its start-up work has run.
        host.idle();
        assertEquals(View.GONE, clock.findViewById(R.id.ll_second).getVisibility());
        click(clock, R.id.btn_setting_ok);
        // Confirming the drawer after recreation must not save seconds as on again.
        assertFalse(pref.getBoolean("KEY_CLOCK_CHK_SECONDS", true));
    }

    @Test
    public void dragChangesTheWindowBrightness() {
        // 51 out of the platform's 0-255 range is 0.2, the window brightness expected once the
        // clock has focus.
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        ActivityController<ClockActivity> controller = openClock();
        ClockActivity clock = controller.windowFocusChanged(true).get();
        assertEquals(0.2f, clock.getWindow().getAttributes().screenBrightness, 0.001f);

        // A drag over 60% of the screen height spans the whole brightness range.
        int travel = (int) (clock.getWindowManager().getDefaultDisplay().getHeight() * 0.6f);
        clock.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
        // Moving up by a quarter of that travel adds 0.25: 0.2 becomes 0.45.
        clock.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400 - travel / 4f, 0));
        assertEquals(0.45f, clock.getWindow().getAttributes().screenBrightness, 0.001f);

        // Far down stops at the dimmest value, far up at full.
        clock.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 10, 0, 0));
        clock.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 10, 2 * travel, 0));
        // Moving down by twice the full travel would go below zero and is held at 0.01.
        assertEquals(0.01f, clock.getWindow().getAttributes().screenBrightness, 0.0001f);
        // Still measured from the same ACTION_DOWN; twice the travel upward is held at 1.
        clock.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 10, -2 * travel, 0));
        assertEquals(1f, clock.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void inDockModeUnpluggingClosesTheClock() {
        // This clock is created while dock mode is still off.
        ClockActivity plain = openClock().get();
        pref.edit().putBoolean("KEY_DEFAULT_CHK_DOCK", true).commit();
        ClockActivity docked = Robolectric.buildActivity(ClockActivity.class).setup().get();

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.idle();
        // Only the clock created after dock mode was saved finishes when power is disconnected.
        assertTrue(docked.isFinishing());
        assertFalse(plain.isFinishing());
    }

    @Test
    public void dockModeTurnedOffInTheDrawerNoLongerClosesTheClock() {
        // Marks the first run as done and stores dock mode as on before the clock is opened
        // through MainActivity.
        pref.edit().putBoolean("KEY_IS_FIRST", false).putBoolean("KEY_DEFAULT_CHK_DOCK", true).commit();
        ActivityController<ClockActivity> controller = openClock();
        ClockActivity clock = controller.get();
        click(clock, R.id.btn_settings);
        click(clock, R.id.cb_dock);
        click(clock, R.id.btn_setting_ok);
        // Pausing and resuming runs the activity's resume work again with dock mode now off.
        controller.pause().resume();

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.idle();
        assertFalse(clock.isFinishing());
    }

    @Test
    public void withNoDockSettingSavedTheDrawerShowsDockOff() {
        // No MainActivity runs, so no dock value is stored when the drawer opens.
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        click(clock, R.id.btn_settings);
        assertFalse(((CheckBox) clock.findViewById(R.id.cb_dock)).isChecked());
        click(clock, R.id.btn_setting_ok);
        // The fallback is true, so only an explicitly stored false passes.
        assertFalse(pref.getBoolean("KEY_DEFAULT_CHK_DOCK", true));
    }

    @Test
    public void pluggingInOpensTheClockOnlyInDockMode() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.idle();
        // With dock mode off, a power connection starts no activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());

        pref.edit().putBoolean("KEY_DEFAULT_CHK_DOCK", true).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.idle();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ClockActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from outside an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void timeReaderSpeaksTheTimeInTimeFormat() {
        Date date = new GregorianCalendar(2024, Calendar.MARCH, 4, 19, 5).getTime();
        TimeReader reader = new TimeReader(host.app);
        reader.speak(date);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The expected text comes from the app's time_format string in the default locale, so the
        // test does not depend on one language.
        String expected = new SimpleDateFormat(host.app.getString(R.string.time_format)).format(date);
        assertEquals(expected, shadowOf(tts).getLastSpokenText());
        // The reader itself is the engine's init listener.
        assertEquals(reader, shadowOf(tts).getOnInitListener());
        reader.shutdown();
        // shutdown must also shut down the TextToSpeech engine.
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void bannerAdShowsAndScreensAndAlarmButtonsAreTracked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        main.findViewById(R.id.btn_clock).performClick();
        ClockActivity clock = host.open(ClockActivity.class);
        assertBanner(clock);
        // A screen view hit for the clock, as written to the Analytics log tag.
        assertTrue(hits().contains("{&t=screenview, &cd=ClockActivity, &ul=en}"));

        main.findViewById(R.id.btn_new_alarm).performClick();
        main.findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        // Fires the alarm that was just saved, so the alarm screen can be opened.
        host.fireNextAlarm();
        AlarmNotificationActivity alarm = host.open(AlarmNotificationActivity.class);
        assertBanner(alarm);
        click(alarm, R.id.btn_next_schedule);
        click(alarm, R.id.btn_dismiss);
        List<String> hits = hits();
        String screen = ", &cd=AlarmNotificationActivity, &ul=en}";
        assertTrue(hits.contains("{&t=screenview" + screen));
        assertTrue(hits.contains("{&t=event, &ec=Notification, &ea=NextSchedule" + screen));
        assertTrue(hits.contains("{&t=event, &ec=Notification, &ea=Dismiss" + screen));
        // Dismiss is logged twice, once without and once with the label Default.
        assertTrue(hits.contains("{&t=event, &ec=Notification, &ea=Dismiss, &el=Default" + screen));
    }

    private static void assertBanner(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The container must hold the AdView as its first child.
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        // Collects the messages logged under the Analytics tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
