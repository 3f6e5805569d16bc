/*
 * Robolectric tests of the setup screen, the status-bar icon and vacation mode, and the tone
 * picker that stores a sound on an alarm. The nested Media provider answers the audio MediaStore
 * URIs from an in-memory SQLite table, so tests can add songs, tones and recordings and see
 * deletions. Each test creates its own Host and, where needed, registers Media before MainActivity
 * starts. Navigation is followed through started intents: launched() takes the next one and builds
 * that activity, and viaSetup() goes from MainActivity through SetupActivity and back. The stored
 * result is read from the ORMLite database through savedAlarm().
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.Host;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.database.OrmDbHelper;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.service.AlarmClockService;
import com.cylelix.earlybirdalarm.ui.dialog.MediaPickerDialog;
import com.cylelix.earlybirdalarm.ui.widget.VerticalFlow;
import com.cylelix.earlybirdalarm.util.AlarmUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class SetupAndTonesTest {


    /**
     * Test-only MediaStore audio table for authority "media": content://media/{volume}/audio/media[/id].
     */
    public static class Media extends ContentProvider {
        /**
         * In-memory database, created in onCreate and kept only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The volume column keeps the first path segment, such as external or internal, so the
            // two audio volumes share one table.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
                    + " title TEXT, _data TEXT, mime_type TEXT)");
            return true;
        }

        private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
            List<String> path = uri.getPathSegments();
            String where = "volume = ?";
            args.add(path.get(0));
            if (path.size() > 3) {
                where += " AND _id = ?";
                args.add(path.get(3));
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
            return where;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>();
            String where = where(uri, selection, selectionArgs, args);
            return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The volume comes from the URI, overwriting any value in the given values.
            ContentValues row = new ContentValues(values);
            row.put("volume", uri.getPathSegments().get(0));
            // The new row id is appended to the volume URI, which is what the app gets back as the
            // item URI.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            String where = where(uri, selection, selectionArgs, args);
            return db.delete("audio", where, args.toArray(new String[0]));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Adds a row holding only a title and returns its new id, read back from the URI insert
         * returns.
         */
        long add(Uri volume, String title) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            return ContentUris.parseId(insert(volume, values));
        }
    }

    // EXTERNAL holds songs and recordings, INTERNAL holds built-in tones.
    private static final Uri EXTERNAL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    // Set at the start of each test rather than in a field initializer.
    private Host host;

    @Before
    public void setUp() {
        // Every MediaPlayer data source is given 1000 ms of media and no preparation delay, so a
        // tone can be prepared whatever its URI.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    /**
     * The activity the app started last must be of this class; it is created and resumed.
     */
    private <T extends Activity> ActivityController<T> launched(Class<T> cls) {
        // Takes the next started intent off the queue, so consecutive calls check starts in the
        // order they happened.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The intent is passed on so the activity sees what the app sent it.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        host.idle();
        return controller;
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.idle();
        return main;
    }

    /**
     * MainActivity → Setup, clicks the given check boxes, Back → a new MainActivity.
     */
    private ActivityController<MainActivity> viaSetup(ActivityController<MainActivity> main, int... boxes) {
        // The setup button must finish MainActivity; it is then taken through to destroy before
        // Setup is built.
        main.get().findViewById(R.id.btn_setup).performClick();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        ActivityController<SetupActivity> setup = launched(SetupActivity.class);
        for (int box : boxes) {
            setup.get().findViewById(box).performClick();
        }
        // Leaving Setup with Back must finish it and start a new MainActivity, which launched()
        // checks and returns.
        setup.get().onBackPressed();
        assertTrue(setup.get().isFinishing());
        setup.pause().stop().destroy();
        return launched(MainActivity.class);
    }

    private MediaPickerDialog openPicker(MainActivity main) {
        main.findViewById(R.id.ll_ring).performClick();
        host.idle();
        // The cast fails if the last dialog shown is not the picker.
        MediaPickerDialog picker = (MediaPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker;
    }

    private static ListView list(MediaPickerDialog picker, int id) {
        return (ListView) picker.findViewById(id);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Works only on cursor-backed adapters; each item is a row, and a missing title column
            // throws.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            titles.add(row.getString(row.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    /** The texts of the row views the list shows once its window is laid out. */
    private List<String> shownRows(ListView list) {
        // Idling lets the dialog lay out its list; only rows that have views are counted.
        host.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private void pick(MediaPickerDialog picker, int listId, int position) {
        shadowOf(list(picker, listId)).performItemClick(position);
        // The item click only selects; the positive button hands the selection to the alarm
        // screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static String soundText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_set_sound)).getText().toString();
    }

    private AlarmInfo savedAlarm() {
        try {
            OrmDbHelper db = OpenHelperManager.getHelper(host.app, OrmDbHelper.class);
            // Exactly one saved alarm is expected, so a test must not save a second one.
            List<AlarmInfo> alarms = db.getAlarmInfoDao().readAlarmInfo(db.getIrregularDayDao());
            assertEquals(1, alarms.size());
            return alarms.get(0);
        } catch (java.sql.SQLException e) {
            // Turned into an AssertionError so the tests need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void setupOpensScreensAndLocationTurnsOnWeatherLookup() {
        host = new Host();
        // Permissions granted and GPS enabled, so only the app's own location setting decides
        // whether updates start.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> main = startMain();

        // Location access is off by default: the clock does no location work.
        main.get().findViewById(R.id.btn_clock).performClick();
        ActivityController<ClockActivity> clock = launched(ClockActivity.class);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        clock.pause().stop().destroy();

        main.get().findViewById(R.id.btn_setup).performClick();
        main.pause().stop().destroy();
        ActivityController<SetupActivity> setup = launched(SetupActivity.class);
        CheckBox location = (CheckBox) setup.get().findViewById(R.id.cb_access_location);
        assertFalse(location.isChecked());
        // Turns location access on; it is saved when Setup is left below.
        location.performClick();

        setup.get().findViewById(R.id.vg_default_alarm).performClick();
        // Each entry on the setup screen must start its own activity, which launched() checks and
        // builds.
        launched(DefaultAlarmActivity.class);
        setup.get().findViewById(R.id.vg_manage_speech).performClick();
        launched(ManageSpeechDBActivity.class);
        // Back from Setup must finish it and start MainActivity again.
        setup.get().onBackPressed();
        assertTrue(setup.get().isFinishing());
        main = launched(MainActivity.class);

        main.get().findViewById(R.id.btn_clock).performClick();
        clock = launched(ClockActivity.class);
        // With the setting on, opening the clock registers exactly one GPS listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Leaving the clock stops the updates again.
        clock.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        clock.stop().destroy();
    }

    @Test
    public void notificationIconAndVacationModeHideTheStatusBarIcon() {
        host = new Host();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        main.get().findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        // One alarm is saved and scheduled, and the status-bar notification is posted for it.
        assertEquals(1, host.clock.pendingAlarmTimes().length);
        assertNotNull(shadowOf(nm).getNotification(AlarmClockService.NOTIFICATION_BAR_ID));

        // The first click turns the icon setting off, so the notification is removed.
        main = viaSetup(main, R.id.cb_notification_icon);
        assertNull(shadowOf(nm).getNotification(AlarmClockService.NOTIFICATION_BAR_ID));

        // A second click turns it back on and the notification is posted again.
        main = viaSetup(main, R.id.cb_notification_icon);
        assertNotNull(shadowOf(nm).getNotification(AlarmClockService.NOTIFICATION_BAR_ID));

        // Vacation mode overrides the icon setting, which is on now.
        main = viaSetup(main, R.id.cb_vacation_mode);
        assertNull(shadowOf(nm).getNotification(AlarmClockService.NOTIFICATION_BAR_ID));
        // Vacation mode hides the icon but the alarm stays scheduled.
        assertEquals(1, host.clock.pendingAlarmTimes().length);
    }

    @Test
    public void recordingFromPickerIsListedPickedAndDeleted() {
        host = new Host();
        // Registers Media under the media authority, so the app's MediaStore audio queries reach
        // this table; the instance is returned for direct checks.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        MediaPickerDialog picker = openPicker(main.get());
        ListView recordings = list(picker, R.id.media_picker_recording_listview);
        TabHost tabs = (TabHost) picker.findViewById(R.id.media_tabs);
        // The third tab shows recordings; it starts empty.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals(0, shownRows(recordings).size());

        picker.findViewById(R.id.btn_recording).performClick();
        // MainActivity is paused and stopped, as it would be when the recorder covers it.
        main.pause().stop();
        ActivityController<VoiceRecordActivity> record = launched(VoiceRecordActivity.class);
        TextView status = (TextView) record.get().findViewById(R.id.tv_record_status);
        // The first tap starts recording and the second stops and saves it.
        record.get().findViewById(R.id.tb_record).performClick();
        assertEquals(host.app.getString(R.string.recording), status.getText().toString());
        record.get().findViewById(R.id.tb_record).performClick();
        assertTrue(status.getText().toString().startsWith("Saved EarlyBird_"));
        record.get().onBackPressed();
        assertTrue(record.get().isFinishing());
        record.pause().stop().destroy();
        main.restart();
        // Activity.performRestart requeries managed cursors; Robolectric's ShadowActivity keeps
        // them in its own list and skips that, so the test does the platform's part.
        for (Cursor managed : shadowOf(main.get()).getManagedCursors()) {
            managed.requery();
        }
        main.resume();
        host.idle();

        // After the requery the recordings list shows the new file as its only row.
        List<String> listed = shownRows(recordings);
        assertEquals(1, listed.size());
        String title = listed.get(0);
        // The saved status text is "Saved " followed by the title shown in the list.
        assertEquals(status.getText().toString(), "Saved " + title);
        Cursor row = media.query(EXTERNAL, new String[]{"_id"}, null, null, null);
        row.moveToFirst();
        // The URI the picker is expected to hand to the alarm, built from the row's id on the
        // external volume.
        Uri recordingUri = ContentUris.withAppendedId(EXTERNAL, row.getLong(0));

        pick(picker, R.id.media_picker_recording_listview, 0);
        assertEquals(title, soundText(main.get()));
        main.get().findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        // Both the tone URI and the displayed name are stored on the alarm.
        assertEquals(recordingUri, savedAlarm().getTone());
        assertEquals(title, savedAlarm().getToneName());

        // In a new alarm, tap the recording, long press → confirm → gone from MediaStore and
        // from the list, and OK no longer hands it to the alarm.
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        picker = openPicker(main.get());
        shadowOf(recordings).performItemClick(0);
        // The long press is sent straight to the listener, with a null view and position 0.
        recordings.getOnItemLongClickListener().onItemLongClick(recordings, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the recording by its title.
        assertEquals(title, shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Confirming deletes the row from the provider and empties the list.
        assertEquals(0, media.query(EXTERNAL, null, null, null, null).getCount());
        assertEquals(0, recordings.getAdapter().getCount());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The tapped item no longer exists, so OK falls back to Default.
        assertEquals("Default", soundText(main.get()));
    }

    @Test
    public void builtInToneAndDefaultRowAreStoredOnTheAlarm() {
        host = new Host();
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        // One built-in tone; its id is kept to check the stored URI.
        long beep = media.add(INTERNAL, "Beep");
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        MediaPickerDialog picker = openPicker(main.get());
        // The internal list puts a Default row ahead of the provider rows, so Beep is at position
        // 1.
        assertEquals(Arrays.asList("Default", "Beep"), titles(list(picker, R.id.media_picker_internal)));
        pick(picker, R.id.media_picker_internal, 1);
        assertEquals("Beep", soundText(main.get()));
        main.get().findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        assertEquals(ContentUris.withAppendedId(INTERNAL, beep), savedAlarm().getTone());
        assertEquals("Beep", savedAlarm().getToneName());

        // Edit the alarm again and go back to the first row, "Default".
        shadowOf((VerticalFlow) main.get().findViewById(R.id.cover_flow)).performItemClick(1);
        host.idle();
        assertEquals("Beep", soundText(main.get()));
        pick(openPicker(main.get()), R.id.media_picker_internal, 0);
        assertEquals("Default", soundText(main.get()));
        main.get().findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        // The Default row stores the app's default alarm URI, not a MediaStore item.
        assertEquals(AlarmUtil.getDefaultAlarmUri(), savedAlarm().getTone());
        assertEquals("Default", savedAlarm().getToneName());
    }

    @Test
    public void songsTabExcludesRecordingsAndCancelDropsThePick() {
        host = new Host();
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        media.add(EXTERNAL, "Morning Song");
        // A title with the recorder's EarlyBird_ prefix must appear under recordings and not under
        // songs.
        media.add(EXTERNAL, "EarlyBird_20240101_070000");
        media.add(INTERNAL, "Beep");
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        MediaPickerDialog picker = openPicker(main.get());
        assertEquals(Arrays.asList("Morning Song"), titles(list(picker, R.id.media_picker_songs)));
        assertEquals(Arrays.asList("EarlyBird_20240101_070000"),
                titles(list(picker, R.id.media_picker_recording_listview)));

        // A pick dropped with Cancel is not reported by a later OK.
        shadowOf(list(picker, R.id.media_picker_songs)).performItemClick(0);
        // Cancel drops the selected song.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        picker = openPicker(main.get());
        // A bare OK after the cancel must keep Default.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("Default", soundText(main.get()));

        // Nor is a pick made for one alarm handed to the next by a bare OK.
        pick(openPicker(main.get()), R.id.media_picker_songs, 0);
        assertEquals("Morning Song", soundText(main.get()));
        // Saving this alarm and starting a new one must reset the picker's selection.
        main.get().findViewById(R.id.btn_setting_ok).performClick();
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        openPicker(main.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The new alarm still shows Default after a bare OK.
        assertEquals("Default", soundText(main.get()));
    }

    @Test
    public void withoutMediaProviderListsAreEmptyAndDefaultStillPicks() {
        host = new Host();
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.btn_new_alarm).performClick();
        MediaPickerDialog picker = openPicker(main.get());
        // With no provider for media, the internal list still shows its Default row and the other
        // lists are empty.
        assertEquals(Arrays.asList("Default"), titles(list(picker, R.id.media_picker_internal)));
        assertEquals(0, list(picker, R.id.media_picker_songs).getAdapter().getCount());
        assertEquals(0, list(picker, R.id.media_picker_recording_listview).getAdapter().getCount());
        pick(picker, R.id.media_picker_internal, 0);
        assertEquals("Default", soundText(main.get()));
        main.get().findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        // Picking Default still saves the default alarm URI.
        assertEquals(AlarmUtil.getDefaultAlarmUri(), savedAlarm().getTone());
    }
}
