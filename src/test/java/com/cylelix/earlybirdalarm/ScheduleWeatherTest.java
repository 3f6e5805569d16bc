/*
 * Robolectric tests for the weather and today's-schedule panels on ClockActivity and
 * AlarmNotificationActivity, the toast SetupActivity shows after asking the site, and Scheduler
 * with no calendar provider. Each test gets a fresh Host, whose services run the alarms, and an
 * emptied CalendarStandIn event list; tearDown stops any SiteStandIn a test started and resets
 * ORMLite's helper. Weather checks poll the main looper because the lookup finishes on another
 * thread. The alarm screen is reached by saving a new alarm with weather on in MainActivity,
 * firing it and opening the activity that ringing started.
 */
package com.cylelix.earlybirdalarm;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.common.contract.PreferenceKey;
import com.cylelix.earlybirdalarm.model.Schedule;
import com.cylelix.earlybirdalarm.ui.activity.AlarmNotificationActivity;
import com.cylelix.earlybirdalarm.ui.activity.ClockActivity;
import com.cylelix.earlybirdalarm.ui.activity.MainActivity;
import com.cylelix.earlybirdalarm.ui.activity.SetupActivity;
import com.cylelix.earlybirdalarm.util.GeoToWeather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SiteStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWeatherTest {
    private Host host;
    private SiteStandIn site;

    @Before
    public void setUp() {
        host = new Host();
        // events is static, so without this it would carry one test's events into the next.
        CalendarStandIn.events.clear();
    }

    @After
    public void tearDown() {
        // Only tests that start a site set this field; JUnit makes a new instance per test, so it
        // is null otherwise.
        if (site != null) {
            site.stop();
        }
        Host.endProcess();
    }

    // ---- weather ----

    @Test
    public void weatherShowsOnClockAndAlarmScreens() throws Exception {
        site = SiteStandIn.start(18099, 1, "stubs/site/places.csv");
        ShadowLocationManager locations = locationOn();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.56, 126.97)); // Seoul

        // the last known fix is shown first, a later fix after it, both through the worker thread
        ActivityController<ClockActivity> clock = Robolectric.buildActivity(ClockActivity.class).setup();
        // This first result comes from the last known fix set above, before any fix has been
        // simulated.
        awaitWeather(clock.get(), R.drawable.weather_cloudy, "18'C 64'F");
        simulateFix(locations, 40.71, -74.00); // New York
        awaitWeather(clock.get(), R.drawable.weather_sunny, "22'C 72'F");
        clock.pause();

        AlarmNotificationActivity alarm = ringAlarmWithWeather();
        // The panel is shown because ringAlarmWithWeather saved the alarm with weather on.
        assertEquals(android.view.View.VISIBLE, alarm.findViewById(R.id.ll_weather).getVisibility());
        // Expects the same result as the last fix delivered to the clock screen, not the earlier
        // last-known fix.
        awaitWeather(alarm, R.drawable.weather_sunny, "22'C 72'F");
        simulateFix(locations, 35.67, 139.65); // Tokyo
        awaitWeather(alarm, R.drawable.weather_rainy, "16'C 61'F");
    }

    @Test
    public void siteDownLeavesWeatherViewsUnchanged() throws Exception {
        // No SiteStandIn is started here, so every weather lookup gets no answer.
        ShadowLocationManager locations = locationOn();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.56, 126.97));

        ActivityController<ClockActivity> clock = Robolectric.buildActivity(ClockActivity.class).setup();
        simulateFix(locations, 40.71, -74.00);
        settle();
        // Icon 0 and empty text mean the views were never filled, so a failed lookup changed
        // nothing on screen.
        assertWeather(clock.get(), 0, "");
        clock.pause();

        AlarmNotificationActivity alarm = ringAlarmWithWeather();
        simulateFix(locations, 35.67, 139.65);
        settle();
        assertWeather(alarm, 0, "");
        // The alarm screen still offers dismiss when its weather lookup failed.
        assertEquals(android.view.View.VISIBLE, alarm.findViewById(R.id.btn_dismiss).getVisibility());
    }

    @Test
    public void aSiteThatDoesNotAnswerHoldsUpNeitherScreen() throws Exception {
        try (ServerSocket silent = new ServerSocket(18099)) { // takes connections, never answers
            ShadowLocationManager locations = locationOn();
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.56, 126.97));
            // The bounds check that building and pausing each screen does not wait on the silent
            // server; the alarm path gets more time because it also sets up MainActivity, saves
            // and fires an alarm.
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(ClockActivity.class).setup().pause();
            assertTrue(System.currentTimeMillis() - start < 2000);
            start = System.currentTimeMillis();
            ringAlarmWithWeather();
            assertTrue(System.currentTimeMillis() - start < 2500);
        }
    }

    // ---- today's schedule ----

    @Test
    public void todaysEventsShowAndCycleOnBothScreens() {
        // Registers CalendarStandIn under CalendarContract's authority, so the app's Instances
        // queries reach it.
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        CalendarStandIn.add("Lunch", today(12, 30), today(13, 30));
        // This event lies wholly in yesterday and must not be shown.
        CalendarStandIn.add("Yesterday's party", today(-4, 0), today(-2, 0));
        CalendarStandIn.add("Standup", today(9, 0), today(9, 15));
        // Expected texts come from Schedule.toString so the test follows its format; Standup comes
        // first though added last, because the provider sorts by begin.
        String first = new Schedule("Standup", today(9, 0), today(9, 15)).toString(host.app);
        String second = new Schedule("Lunch", today(12, 30), today(13, 30)).toString(host.app);

        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        assertEquals(first, text(clock, R.id.tv_schedule));
        clock.findViewById(R.id.btn_next_schedule).performClick();
        assertEquals(second, text(clock, R.id.tv_schedule));
        clock.findViewById(R.id.btn_next_schedule).performClick();
        // A next click on the last event wraps back to the first.
        assertEquals(first, text(clock, R.id.tv_schedule));

        AlarmNotificationActivity alarm = ringAlarmWithWeather();
        // A new screen starts again at the first event, not where the clock screen stopped.
        assertEquals(first, text(alarm, R.id.tv_schedule));
        alarm.findViewById(R.id.btn_next_schedule).performClick();
        assertEquals(second, text(alarm, R.id.tv_schedule));
    }

    @Test
    public void noEventsShowNoScheduleOnBothScreens() {
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        // This event lies wholly in tomorrow, so today has none and the no_schedule text is
        // expected even after a next click.
        CalendarStandIn.add("Tomorrow", today(25, 0), today(26, 0));
        String none = host.app.getString(R.string.no_schedule);

        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        clock.findViewById(R.id.btn_next_schedule).performClick();
        assertEquals(none, text(clock, R.id.tv_schedule));

        AlarmNotificationActivity alarm = ringAlarmWithWeather();
        alarm.findViewById(R.id.btn_next_schedule).performClick();
        assertEquals(none, text(alarm, R.id.tv_schedule));
    }

    // ---- version check ----

    @Test
    public void setupScreenToldOfNewerVersionOnly() throws Exception {
        // Runs AsyncTasks inline on the calling thread, so host.idle is enough for the site check
        // to finish before the toast is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String newer = host.app.getString(R.string.new_version_exists);

        // With 2 as the second argument the setup screen must show the new_version_exists toast;
        // with 1, below, it must show none.
        site = SiteStandIn.start(18099, 2, "stubs/site/places.csv");
        Robolectric.buildActivity(SetupActivity.class).setup();
        host.idle();
        assertEquals(newer, ShadowToast.getTextOfLatestToast());
        // Stopped before a second site is started on the same port.
        site.stop();

        // Clears the first toast so the null check sees only the second run.
        ShadowToast.reset();
        site = SiteStandIn.start(18099, 1, "stubs/site/places.csv");
        Robolectric.buildActivity(SetupActivity.class).setup();
        host.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---- rules under the jobs ----

    @Test
    public void schedulerWithoutCalendarProviderIsEmpty() {
        // No provider is registered under CalendarContract's authority in this test, so the
        // calendar query has nothing to reach and the list must come back empty.
        assertTrue(new Scheduler(host.app).getScheduleInADay().isEmpty());
    }

    // ---- helpers ----

    private ShadowLocationManager locationOn() {
        // Weather needs both location permissions, the app's KEY_ACCESS_LOCATION setting and an
        // enabled GPS provider; this sets all of them and hands back the shadow for delivering
        // fixes.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(PreferenceKey.KEY_ACCESS_LOCATION, true).commit();
        ShadowLocationManager locations = shadowOf(
                (LocationManager) host.app.getSystemService(android.content.Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Gives the screen's worker thread time to start its looper, then delivers a fix. */
    private void simulateFix(ShadowLocationManager locations, double lat, double lon)
            throws InterruptedException {
        Thread.sleep(300);
        locations.simulateLocation(at(lat, lon));
        // Runs the main looper and any services the fix started.
        host.idle();
    }

    /** A new alarm saved in the editor with weather on, rung and its screen opened. */
    private AlarmNotificationActivity ringAlarmWithWeather() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        // Opens the alarm editor; the weather box is clicked only when unchecked, since a click
        // toggles it.
        main.findViewById(R.id.btn_new_alarm).performClick();
        CheckBox weather = (CheckBox) main.findViewById(R.id.cb_weather);
        if (!weather.isChecked()) {
            weather.performClick();
        }
        main.findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        // Fires the earliest scheduled ring alarm, which the test expects to be the one just
        // saved; open then builds the alarm screen from the intent the ringing started.
        host.fireNextAlarm();
        return host.open(AlarmNotificationActivity.class);
    }

    private void awaitWeather(Activity screen, int icon, String temperature) throws InterruptedException {
        // Polls until both icon and text match or 100 tries of 50 ms (about 5 seconds) pass; the
        // assert after it reports any mismatch with the expected values.
        waitFor(() -> iconOf(screen) == icon
                && temperature.equals(text(screen, R.id.tv_temperature)));
        assertWeather(screen, icon, temperature);
    }

    private static void assertWeather(Activity screen, int icon, String temperature) {
        assertEquals(icon, iconOf(screen));
        assertEquals(temperature, text(screen, R.id.tv_temperature));
    }

    /** The resource id the weather icon was drawn from, 0 for none. */
    private static int iconOf(Activity screen) {
        Drawable icon = ((ImageView) screen.findViewById(R.id.iv_weather)).getDrawable();
        // getCreatedFromResId tells which drawable resource was set on the view.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns quietly on timeout; callers assert afterwards, and each try idles the main
        // looper so results posted from the worker thread are applied.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets a failed lookup on the worker thread finish and post back. */
    private static void settle() throws InterruptedException {
        // A fixed 500 ms, since a failed lookup leaves nothing on screen that could be polled for.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static long today(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Adds minutes from midnight, so hours outside 0 to 23 roll into other days: today(-4, 0)
        // is 20:00 yesterday and today(25, 0) is 01:00 tomorrow.
        cal.add(Calendar.MINUTE, hour * 60 + minute);
        return cal.getTimeInMillis();
    }

    /**
     * Test-only calendar: answers Instances queries (…/instances/when/begin/end) with the events
     * that overlap the range, sorted by begin.
     */
    public static class CalendarStandIn extends ContentProvider {
        /**
         * Static because the test adds events while Robolectric creates the provider instance.
         */
        static final List<Object[]> events = new ArrayList<>();

        static void add(String title, long begin, long end) {
            events.add(new Object[]{title, begin, end});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            List<String> segments = uri.getPathSegments();
            // The last two path segments are begin and end in milliseconds, so
            // …/instances/when/1000/2000 gives begin 1000 and end 2000.
            long begin = Long.parseLong(segments.get(segments.size() - 2));
            long end = Long.parseLong(segments.get(segments.size() - 1));
            List<Object[]> rows = new ArrayList<>();
            for (Object[] e : events) {
                // Overlap with exclusive ends: an event ending exactly at begin, or starting
                // exactly at end, is left out.
                if ((Long) e[1] < end && (Long) e[2] > begin) {
                    rows.add(e);
                }
            }
            rows.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
            // Projection, selection and sort order are ignored; the columns are always title,
            // begin and end, in the order of the Object[] rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.BEGIN, CalendarContract.Instances.END});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only queries are served; this and the other write and type methods do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
