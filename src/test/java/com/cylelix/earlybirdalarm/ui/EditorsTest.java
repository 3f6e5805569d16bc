package com.cylelix.earlybirdalarm.ui;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.Host;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.contract.Week;
import com.cylelix.earlybirdalarm.database.OrmDbHelper;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.database.model.Sentence;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.ui.activity.DefaultAlarmActivity;
import com.cylelix.earlybirdalarm.ui.activity.MainActivity;
import com.cylelix.earlybirdalarm.ui.activity.ManageSpeechDBActivity;
import com.cylelix.earlybirdalarm.ui.dialog.CalendarDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editors: default alarm settings, speech sentences, and in the alarm editor the background
 * image and the weekly and calendar repeat dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Shared by every test: idle() lets posted work finish, and clock.pendingAlarmTimes() gives
     * the scheduled rings that the repeat tests check.
     */
    private final Host host = new Host();
    /**
     * Created by the first pickImage call in a test and reused after that, so image ids keep
     * counting up instead of starting again.
     */
    private Gallery gallery;

    /**
     * Test-only gallery for authority "media": serves content://media/external/images/media/{id} from
     * files through ParcelFileDescriptor.open, as Android's media provider hands images back.
     */
    public static class Gallery extends ContentProvider {
        /**
         * A URI's id is the file's 1-based position in this list.
         */
        private final List<File> images = new ArrayList<>();

        /**
         * Appends the file and uses the new list size as its id: the first add returns
         * .../media/1, the second .../media/2.
         */
        Uri add(File image) {
            images.add(image);
            return Uri.parse("content://media/external/images/media/" + images.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Turns the 1-based id back into a list index, so id 1 reads images[0]; an id with no
            // file behind it makes List.get throw IndexOutOfBoundsException.
            File image = images.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true reports the provider as ready; the query, insert, delete and update
         * methods below do nothing, because the editor only opens the picked file.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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

        /**
         * Every URI is reported as PNG, which matches the files pickImage writes.
         */
        @Override
        public String getType(Uri uri) {
            return "image/png";
        }
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, whether it passed or failed.
        Host.endProcess();
    }

    @Test
    public void defaultSettingsSavedWithOkAreTakenByTheNextNewAlarm() throws Exception {
        main(); // the first start writes the initial defaults
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks.
        DefaultAlarmActivity settings = Robolectric.buildActivity(DefaultAlarmActivity.class).setup().get();
        click(settings, R.id.cb_vibration);
        click(settings, R.id.cb_fadein);
        click(settings, R.id.cb_weather);
        click(settings, R.id.ll_snooze_term);
        pickItem(4); // 10 minutes
        click(settings, R.id.rb_dismiss_method);
        pickItem(2); // Speech
        click(settings, R.id.btn_setting_ok);
        assertTrue(settings.isFinishing());

        SharedPreferences pref = prefs();
        // Each fallback is the opposite of the expected value (false for sound, true for
        // vibration, 0 for snooze, "" for the method), so a key that was never written fails the
        // check instead of passing by chance.
        assertEquals(Arrays.asList(true, false, false, false, true, 10, "Speech"), Arrays.asList(
                pref.getBoolean("KEY_DEFAULT_CHK_SOUND", false), pref.getBoolean("KEY_DEFAULT_CHK_VIBRATION", true),
                pref.getBoolean("KEY_DEFAULT_CHK_FADEIN", true), pref.getBoolean("KEY_DEFAULT_WEATHER", true),
                pref.getBoolean("KEY_DEFAULT_SCHEDULE", false), pref.getInt("KEY_DEFAULT_SNOOZE_TERM", 0),
                pref.getString("KEY_DEFAULT_DISMISS_METHOD", "")));

        // A fresh MainActivity, whose new-alarm editor must start from the defaults saved above.
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        assertFalse(((CheckBox) main.findViewById(R.id.cb_vibration)).isChecked());
        assertEquals("10 min", text(main, R.id.tv_set_snooze_term));
        assertEquals("Read a sentence aloud", text(main, R.id.tv_dismiss_method));
        // The speech row is visible because the dismiss method picked above is Speech.
        assertEquals(View.VISIBLE, main.findViewById(R.id.vg_row_speech).getVisibility());
        click(main, R.id.btn_setting_ok);

        // onlyAlarm also fails if the editor saved nothing or saved two alarms.
        AlarmInfo saved = onlyAlarm();
        assertEquals(Arrays.asList(true, false, false, false, true, 10, "Speech"), Arrays.asList(
                saved.getSound(), saved.getVibrate(), saved.getFadeIn(), saved.getWeather(),
                saved.getSchedule(), saved.getSnoozeMinutes(), saved.getDismissMethod()));
    }

    @Test
    public void defaultSettingsWithoutSoundAndVibrationAreRefused() {
        main();
        DefaultAlarmActivity settings = Robolectric.buildActivity(DefaultAlarmActivity.class).setup().get();
        click(settings, R.id.ll_snooze_term);
        pickItem(4);
        click(settings, R.id.cb_sound);
        click(settings, R.id.cb_vibration);
        // With both sound and vibration unchecked, OK must show a toast and keep the screen open.
        click(settings, R.id.btn_setting_ok);

        assertEquals(settings.getString(R.string.choice_sound_vibration), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertTrue(prefs().getBoolean("KEY_DEFAULT_CHK_SOUND", false));
        // Snooze is still 5 rather than the 10 picked with pickItem(4), which shows the refused OK
        // wrote nothing at all.
        assertEquals(5, prefs().getInt("KEY_DEFAULT_SNOOZE_TERM", 0));
    }

    @Test
    public void defaultSettingsCancelOrBackWriteNothing() {
        main();
        // The whole preference map is kept as text, so any key that is written, changed or removed
        // shows up as a difference.
        String before = prefs().getAll().toString();
        // Pass 0 leaves with the cancel button and pass 1 with the back key, each after the same
        // edits.
        for (int way = 0; way < 2; way++) {
            DefaultAlarmActivity settings = Robolectric.buildActivity(DefaultAlarmActivity.class).setup().get();
            click(settings, R.id.cb_sound);
            click(settings, R.id.ll_snooze_term);
            pickItem(0);
            click(settings, R.id.rb_dismiss_method);
            pickItem(1);
            if (way == 0) {
                click(settings, R.id.btn_setting_cancel);
            } else {
                settings.onBackPressed();
            }
            // Needed because onBackPressed does not go through click, which would otherwise run
            // the idle.
            host.idle();
            assertTrue(settings.isFinishing());
            assertEquals(before, prefs().getAll().toString());
        }
    }

    @Test
    public void addedSentenceIsListedAndStored() throws Exception {
        ManageSpeechDBActivity speech = speech();
        // Read before adding, so storedTexts queries the category the sentence was added to.
        Object category = ((Spinner) speech.findViewById(R.id.spn_categories)).getSelectedItem();
        addSentence(speech, "Coffee first");

        assertNotNull(row(speech, "Coffee first"));
        // A successful add clears the input field.
        assertEquals("", text(speech, R.id.et_sentence));
        assertTrue(storedTexts(category).contains("Coffee first"));
    }

    @Test
    public void emptySentenceIsRefused() throws Exception {
        ManageSpeechDBActivity speech = speech();
        long count = db().getSentenceDao().countOf();
        // Spaces only count as empty: the toast is shown and the row count stays the same.
        addSentence(speech, "   ");

        assertEquals(speech.getString(R.string.empty_string), ShadowToast.getTextOfLatestToast());
        assertEquals(count, db().getSentenceDao().countOf());
    }

    @Test
    public void deletedSentenceIsGone() throws Exception {
        ManageSpeechDBActivity speech = speech();
        Object category = ((Spinner) speech.findViewById(R.id.spn_categories)).getSelectedItem();
        // The list's first row keeps its delete button hidden, while a sentence added here shows
        // one.
        View seeded = ((ListView) speech.findViewById(android.R.id.list)).getChildAt(0);
        assertEquals(View.INVISIBLE, seeded.findViewById(R.id.ib_delete).getVisibility());
        addSentence(speech, "Short lived");
        View delete = row(speech, "Short lived").findViewById(R.id.ib_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // Lets the delete finish before both the list and the database are checked.
        host.idle();
        assertNull(row(speech, "Short lived"));
        assertFalse(storedTexts(category).contains("Short lived"));
    }

    @Test
    public void newCategoryIsSelectedAndTakesTheNextSentence() throws Exception {
        ManageSpeechDBActivity speech = speech();
        Spinner spinner = (Spinner) speech.findViewById(R.id.spn_categories);
        // newCategory picks the spinner's last entry, types the name into the dialog it opens and
        // presses OK.
        newCategory(spinner, "Commute", DialogInterface.BUTTON_POSITIVE);

        assertEquals("Commute", spinner.getSelectedItem());
        addSentence(speech, "The bus is late");
        // Only the one sentence comes back, so a new category starts empty.
        assertEquals(Arrays.asList("The bus is late"), storedTexts("Commute"));
        assertNotNull(row(speech, "The bus is late"));
    }

    @Test
    public void newCategoryCancelledOrBlankKeepsTheCategoryChosenBefore() {
        ManageSpeechDBActivity speech = speech();
        Spinner spinner = (Spinner) speech.findViewById(R.id.spn_categories);
        // Selecting position 2 makes the expected value a choice made in this test.
        spinner.setSelection(2);
        host.idle();
        Object before = spinner.getSelectedItem();
        newCategory(spinner, "Commute", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, spinner.getSelectedItem());
        // A blank name with OK leaves the selection as it was, the same as cancel.
        newCategory(spinner, "  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(before, spinner.getSelectedItem());
    }

    @Test
    public void galleryImageIsShownRotatedStretchedAndSaved() throws Exception {
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        Uri image = pickImage(main, 64, 32);
        ImageView preview = (ImageView) main.findViewById(R.id.iv_bg_image);
        // The 64×32 image is shown 8 px wide.
        assertEquals(8, width(preview));

        click(main, R.id.btn_rotate);
        // The width drops from 8 to 4, the same 2:1 ratio as the 64×32 source, so the shown
        // bitmap's sides swapped after one turn.
        assertEquals(4, width(preview));
        click(main, R.id.cb_stretch);
        assertEquals(ImageView.ScaleType.FIT_XY, preview.getScaleType());
        click(main, R.id.btn_setting_ok);

        AlarmInfo saved = onlyAlarm();
        assertEquals(image, saved.getBgImage());
        // One click on rotate is saved as turn count 1.
        assertEquals(1, saved.getBgImageRotate());
        assertTrue(saved.getBgImageStretch());
    }

    @Test
    public void rotationWrapsAfterFourTurnsAndDeleteClearsTheImage() throws Exception {
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        pickImage(main, 64, 32);
        click(main, R.id.btn_rotate);
        pickImage(main, 64, 32); // a new pick starts unturned
        // Counting on from 0, four clicks give 1, 2, 3 and then wrap back to 0.
        int[] expected = {1, 2, 3, 0};
        for (int turn : expected) {
            click(main, R.id.btn_rotate);
            click(main, R.id.btn_setting_ok);
            assertEquals(turn, onlyAlarm().getBgImageRotate());
            // Reopening the saved alarm each round makes the next click start from the stored
            // count rather than the editor's own state.
            openOnlyAlarm(main);
        }
        ImageView preview = (ImageView) main.findViewById(R.id.iv_bg_image);
        // After four turns the preview has its unturned width of 8 again.
        assertEquals(8, width(preview));

        click(main, R.id.iv_bg_image);
        // The image dialog's delete button removes the background.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        host.idle();
        assertNull(preview.getDrawable());
        click(main, R.id.btn_setting_ok);
        // A removed background is saved as the empty URI.
        assertEquals(Uri.parse(""), onlyAlarm().getBgImage());
    }

    @Test
    public void weeklyDaysAreShownAndSaved() throws Exception {
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        // The list positions match the bitmask indexes checked below: positions 1 and 3 are Mon
        // and Wed, so position 0 is Sun.
        toggleDays(main, 1, 3); // Mon, Wed
        assertEquals("Mon, Wed", text(main, R.id.tv_time_repeat));
        click(main, R.id.btn_setting_ok);

        AlarmTime time = onlyAlarm().getTime();
        assertEquals(AlarmTime.REPEAT_WEEK, time.getRepeatType());
        assertArrayEquals(new boolean[]{false, true, false, true, false, false, false},
                time.getDaysOfWeek().bitmask());
        // Converts the first pending ring's Calendar.DAY_OF_WEEK to a Week.Day; it has to be one
        // of the two chosen days.
        Week.Day ringDay = Week.calendarToDay(host.clock.pendingAlarmTimes()[0].calendar().get(Calendar.DAY_OF_WEEK));
        assertTrue(ringDay == Week.Day.MON || ringDay == Week.Day.WED);
    }

    @Test
    public void weeklyAlarmWithAllDaysUncheckedBecomesOnce() throws Exception {
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        // Turns on positions 2 and 5; reopening and toggling the same positions turns them off
        // again, leaving no day checked.
        toggleDays(main, 2, 5);
        click(main, R.id.btn_setting_ok);

        openOnlyAlarm(main);
        toggleDays(main, 2, 5);
        assertEquals(main.getString(R.string.once), text(main, R.id.tv_time_repeat));
        assertTrue(((RadioButton) main.findViewById(R.id.rb_once)).isChecked());
        click(main, R.id.btn_setting_ok);
        assertEquals(AlarmTime.REPEAT_ONCE, onlyAlarm().getTime().getRepeatType());
    }

    @Test
    public void calendarDaysAreSavedAsMidnights() throws Exception {
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        click(main, R.id.rb_calendar);
        CalendarDialog dialog = (CalendarDialog) ShadowDialog.getLatestDialog();
        // Both are local midnights, 2 and 3 days ahead, so the compare with stored millis below is
        // exact.
        GregorianCalendar first = daysFromToday(2);
        GregorianCalendar second = daysFromToday(3);
        tapDay(dialog, first);
        tapDay(dialog, second);
        dialog.findViewById(R.id.btn_ok).performClick();
        host.idle();
        assertEquals(main.getString(R.string.calendar), text(main, R.id.tv_time_repeat));
        click(main, R.id.btn_setting_ok);

        AlarmTime time = onlyAlarm().getTime();
        assertEquals(AlarmTime.REPEAT_IRREGULAR, time.getRepeatType());
        assertEquals(Arrays.asList(first.getTimeInMillis(), second.getTimeInMillis()), time.getIrregularDays());
        // The next ring is on the earlier of the two days; only the day of the year is compared,
        // not the time.
        assertEquals(first.get(Calendar.DAY_OF_YEAR),
                host.clock.pendingAlarmTimes()[0].calendar().get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void calendarRefusesPastDaysKeepsPicksAcrossMonthsAndCancelKeepsTheOldDays() throws Exception {
        MainActivity main = main();
        click(main, R.id.btn_new_alarm);
        click(main, R.id.rb_calendar);
        CalendarDialog dialog = (CalendarDialog) ShadowDialog.getLatestDialog();
        // No month has more than 31 days, so 40 days ahead always lies in a later month and 35
        // days back always in an earlier one, which makes the dialog move across months.
        GregorianCalendar kept = daysFromToday(1);
        GregorianCalendar later = daysFromToday(40);
        tapDay(dialog, kept);
        tapDay(dialog, later); // a month or two on
        tapDay(dialog, daysFromToday(-35)); // a month or two back
        assertEquals(main.getString(R.string.past), ShadowToast.getTextOfLatestToast());
        int selected = main.getResources().getColor(R.color.cal_selected_bg);
        // cell steps back to kept's month after the later tap, and the day there is still marked.
        assertEquals(selected, cellColor(dialog, kept)); // still marked on its month
        tapDay(dialog, kept); // a second tap clears it
        assertTrue(selected != cellColor(dialog, kept));
        // A third tap marks it again, so OK confirms kept and later.
        tapDay(dialog, kept);
        dialog.findViewById(R.id.btn_ok).performClick();

        // Reopening goes on using the same dialog reference, so the test expects the reopened
        // dialog to be that same instance.
        click(main, R.id.rb_calendar);
        tapDay(dialog, daysFromToday(2));
        // Cancel drops the day-2 pick and leaves the days confirmed before.
        dialog.findViewById(R.id.btn_cancel).performClick();
        host.idle();
        click(main, R.id.btn_setting_ok);

        // kept was tapped again after later, yet it comes first, so stored days follow date order
        // and not tap order.
        assertEquals(Arrays.asList(kept.getTimeInMillis(), later.getTimeInMillis()),
                onlyAlarm().getTime().getIrregularDays());
    }

    private MainActivity main() {
        // The same setup as the other activity tests, plus an idle, so work posted during start
        // has finished.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        return main;
    }

    private ManageSpeechDBActivity speech() {
        ManageSpeechDBActivity speech = Robolectric.buildActivity(ManageSpeechDBActivity.class).setup().get();
        host.idle();
        return speech;
    }

    private void click(Activity activity, int id) {
        // The idle after performClick lets dialogs, toasts and database writes started by the
        // click finish before the caller asserts.
        activity.findViewById(id).performClick();
        host.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void pickItem(int position) {
        // Clicks a row in the most recently shown AlertDialog, which is the list the previous
        // click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(position);
        host.idle();
    }

    private void toggleDays(MainActivity main, int... days) {
        // Opening the weekly dialog each time and clicking positions toggles them, so a day
        // clicked twice in total ends up unchecked.
        click(main, R.id.rb_weekly);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int day : days) {
            shadowOf(dialog.getListView()).performItemClick(day);
        }
        // OK applies the toggles; the idle comes only after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static OrmDbHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), OrmDbHelper.class);
    }

    private static AlarmInfo onlyAlarm() throws Exception {
        // Reads every stored alarm and asserts there is exactly one.
        List<AlarmInfo> alarms = db().getAlarmInfoDao().readAlarmInfo(db().getIrregularDayDao());
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private void openOnlyAlarm(MainActivity main) {
        ListView flow = (ListView) main.findViewById(R.id.cover_flow);
        // Clicks list position 1 with that position's item id; in these one-alarm tests this opens
        // the saved alarm in the editor.
        flow.performItemClick(null, 1, flow.getItemIdAtPosition(1));
        host.idle();
    }

    private void newCategory(Spinner spinner, String name, int button) {
        // The last spinner entry opens the name dialog rather than selecting a category.
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        host.idle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(input.isShowing());
        ((EditText) shadowOf(input).getView()).setText(name);
        input.getButton(button).performClick();
        host.idle();
    }

    private void addSentence(ManageSpeechDBActivity speech, String sentence) {
        ((EditText) speech.findViewById(R.id.et_sentence)).setText(sentence);
        click(speech, R.id.btn_ok);
    }

    /**
     * The category comes from the spinner as Object and is cast to String; anything else throws
     * ClassCastException.
     */
    private static List<String> storedTexts(Object category) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Sentence sentence : db().getSentenceDao().getAllSentenceListByCategory((String) category)) {
            texts.add(sentence.getText());
        }
        return texts;
    }

    /**
     * Searches only rows currently laid out as children of the list, and returns null when no row
     * shows that sentence.
     */
    private static View row(ManageSpeechDBActivity speech, String sentence) {
        ListView list = (ListView) speech.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_sentence_item)).getText().toString().equals(sentence)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Picks a real PNG image from the gallery, as a content:// URI, for the open alarm's background.
     */
    private Uri pickImage(MainActivity main, int width, int height) throws Exception {
        click(main, R.id.iv_bg_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        host.idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The gallery button must start an ACTION_PICK for a result, whose reply is delivered
        // below.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());

        File file = File.createTempFile("bg_image", ".png");
        file.deleteOnExit();
        // Writes a PNG of the given size whose pixels are all zero, i.e. black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        if (gallery == null) {
            // The provider is registered under authority "media" only once, so every URI from add
            // resolves to it.
            gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        }
        Uri uri = gallery.add(file);
        // Answers the pending request with RESULT_OK and the URI as data, as a real gallery pick
        // would.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        host.idle();
        return uri;
    }

    private static GregorianCalendar daysFromToday(int days) {
        GregorianCalendar now = new GregorianCalendar();
        // Built from year, month and day only, so the time fields are zero and the value is local
        // midnight.
        GregorianCalendar day = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        // add carries over month and year ends: the second-to-last day of a month plus 2 is the
        // 1st of the next month.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /**
     * The day's cell, after moving the dialog to the day's month with its own buttons.
     */
    private static TextView cell(CalendarDialog dialog, GregorianCalendar day) {
        // The dialog's label is year, a dot, then the 1-based month without padding.
        String month = day.get(Calendar.YEAR) + "." + (day.get(Calendar.MONTH) + 1);
        TextView shown = (TextView) dialog.findViewById(R.id.tv_year_month);
        // Compares months as year*12 + 0-based month; the label's month is 1-based, hence the
        // minus 1. Month 12 of year Y gives Y*12+11, and January of Y+1 gives Y*12+12, which is
        // later, so next is pressed. At most 24 steps are taken.
        for (int i = 0; i < 24 && !shown.getText().toString().equals(month); i++) {
            String[] ym = shown.getText().toString().split("\\.");
            boolean later = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH)
                    > Integer.parseInt(ym[0]) * 12 + Integer.parseInt(ym[1]) - 1;
            dialog.findViewById(later ? R.id.btn_next : R.id.btn_prev).performClick();
        }
        // Fails here if 24 steps were not enough to reach the month.
        assertEquals(month, shown.getText().toString());
        MonthDisplayHelper helper = new MonthDisplayHelper(day.get(Calendar.YEAR), day.get(Calendar.MONTH));
        int date = day.get(Calendar.DAY_OF_MONTH);
        // MonthDisplayHelper gives the day's row and column in the month grid, and the tag is
        // row*7+column: row 2, column 3 is tag 17.
        String tag = Integer.toString(helper.getRowOf(date) * 7 + helper.getColumnOf(date));
        return (TextView) dialog.findViewById(R.id.tl_calendar).findViewWithTag(tag);
    }

    private static int width(ImageView view) {
        // Width of the bitmap being shown, which the image tests compare before and after a turn.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private void tapDay(CalendarDialog dialog, GregorianCalendar day) {
        cell(dialog, day).performClick();
        host.idle();
    }

    private static int cellColor(CalendarDialog dialog, GregorianCalendar day) {
        // A selected cell's background is expected to be a ColorDrawable, so its color can be
        // compared with cal_selected_bg.
        return ((ColorDrawable) cell(dialog, day).getBackground()).getColor();
    }
}
