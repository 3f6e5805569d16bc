/*
 * Drives the alarm app end to end under Robolectric: it taps through the real activities, lets the
 * clock service (host.clock) and notification service (host.notifier) react, then checks the saved
 * rows, the AlarmManager alarms, the media player, the vibrator and the notifications. Each test
 * gets a fresh Host in setUp, and tearDown ends it with Host.endProcess. Nearly every UI step is
 * followed by host.idle() so that posted work finishes before the assertions read state. The
 * helpers keep the tests terse: ringAlarms lists the AlarmManager alarms that start a service,
 * keyed by their alarm-id extra. fire and host.fireNextAlarm trigger them, and currentAlarm
 * reports which alarm is ringing.
 */
package com.cylelix.earlybirdalarm.service;

import android.app.*;
import android.content.*;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.cylelix.earlybirdalarm.Host;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.PendingAlarmList;
import com.cylelix.earlybirdalarm.database.OrmDbHelper;
import com.cylelix.earlybirdalarm.database.dao.AlarmInfoDao;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.receiver.ReceiverDeviceBoot;
import com.cylelix.earlybirdalarm.receiver.ReceiverNotificationRefresh;
import com.cylelix.earlybirdalarm.ui.activity.AlarmNotificationActivity;
import com.cylelix.earlybirdalarm.ui.activity.MainActivity;
import com.cylelix.earlybirdalarm.ui.activity.NapTimerActivity;
import com.cylelix.earlybirdalarm.ui.dialog.SpeechDialog;
import com.cylelix.earlybirdalarm.ui.widget.JogWheelView;
import com.google.zxing.client.android.CaptureActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import kankan.wheel.widget.WheelView;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric backs the Android calls with shadows, so AlarmManager, NotificationManager,
 * MediaPlayer and Vibrator can be inspected directly.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmEngineTest {
    /**
     * Rebuilt in setUp for each test; gives the tests the application, the clock service, the
     * notification service and the looper idling.
     */
    private Host host;
    /**
     * Read straight from the database after UI steps, to confirm what the app actually persisted.
     */
    private AlarmInfoDao alarms;
    private MediaPlayer player; // the latest one the app made
    /**
     * Counts every player created during the test, so a test can prove that a second alarm did not
     * start its own sound early.
     */
    private int players;

    @Before
    public void setUp() throws Exception {
        // Each data source reports a 1000 ms duration and no preparation delay, so any ringtone
        // the app sets can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, so the assertions always inspect the one the app
        // made most recently.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            player = p;
            players++;
        });
        host = new Host();
        // Fetched after the Host exists, so the DAO works against that host's application and
        // database.
        alarms = OpenHelperManager.getHelper(host.app, OrmDbHelper.class).getAlarmInfoDao();
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    // ---- the jobs ----

    @Test
    public void newAlarmFromEditorIsPendingAndRings() {
        MainActivity main = openMain();
        // Passing null keeps the editor's default, which is a new alarm one minute from now.
        long id = saveNewAlarm(main, "Wake", null);
        assertEquals("Wake", text(item(main, id), R.id.tv_name));
        // Kept to compare later with the time text on the alarm screen.
        AlarmTime time = host.clock.pendingAlarm(id);
        // The default alarm is due within a minute, so the difference is at most 60 000 ms.
        assertTrue(at(id) - System.currentTimeMillis() <= 60_000);
        // Exactly one service alarm, at the same instant the clock reports as pending.
        assertEquals(singletonMap(id, at(id)), ringAlarms(host));

        host.fireNextAlarm();
        assertEquals(id, currentAlarm());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Playback starts silent; the fade-in raises the volume afterwards.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // Advancing the main looper by two seconds lets the posted fade-in steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float volume = shadowOf(player).getLeftVolume();
        // Only a range is checked: the volume has left zero but has not yet reached the 0.7
        // ceiling.
        assertTrue("fade-in rises toward 0.7: " + volume, volume > 0.06f && volume < 0.7f);
        assertTrue(shadowOf(vibrator()).isVibrating());

        AlarmNotificationActivity screen = host.open(AlarmNotificationActivity.class);
        assertEquals("Wake", text(screen, R.id.tv_alarm_name));
        assertEquals(time.toString(), text(screen, R.id.tv_alarm_time));
    }

    @Test
    public void theAlarmScreenGivesTheLockScreenBackWhenItGoesWithoutFinish() {
        ActivityController<AlarmNotificationActivity> screen =
                Robolectric.buildActivity(AlarmNotificationActivity.class).setup();
        // screenLock is private, so it is read by reflection to watch the keyguard state.
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(screen.get(), "screenLock");
        // While the screen is up, the lock is disabled so the alarm shows over it.
        assertFalse(shadowOf(lock).isEnabled());
        screen.pause().stop().destroy(); // e.g. the system reclaims it
        assertTrue(shadowOf(lock).isEnabled());
    }

    @Test
    public void anAlarmEditedTurnedOffAndOnAndDeletedInTheList() {
        MainActivity main = openMain();
        long id = saveNewAlarm(main, "List", null);
        // Position 0 and the last position are blank ends, so with one alarm the adapter holds
        // three rows and the alarm sits at position 1.
        ListView flow = main.findViewById(R.id.cover_flow);
        int hour = host.clock.pendingAlarm(id).calendar().get(Calendar.HOUR_OF_DAY);
        // Tapping position 1 opens the editor on that alarm.
        shadowOf(flow).performItemClick(1);
        WheelView mins = main.findViewById(R.id.mins);
        // Moves the minute ten ahead and wraps at 60, so minute 55 becomes 5; the hour read
        // earlier is passed on unchanged.
        int minute = (mins.getCurrentItem() + 10) % 60;
        mins.setCurrentItem(minute);
        click(main, R.id.btn_setting_ok);
        // The expected instant is built the same way the app builds it, from an AlarmTime with
        // seconds set to zero.
        long moved = new AlarmTime(hour, minute, 0).calendar().getTimeInMillis();
        assertEquals(singletonMap(id, moved), ringAlarms(host));
        assertEquals(moved, at(id));

        click(item(main, id), R.id.btn_enabled);
        // Switching off removes the pending time and the AlarmManager alarm, clears the enabled
        // flag in the row, and leaves no snooze behind.
        assertNull(host.clock.pendingAlarm(id));
        assertTrue(ringAlarms(host).isEmpty());
        assertFalse(alarms.queryForId(id).enabled());
        assertFalse(host.clock.isSnoozing(id));
        // A fresh measure and layout makes the list lay out its rows again, so the button shows
        // the drawable for the new state.
        relayout(flow);
        assertEquals(R.drawable.item_button_gray, background(item(main, id).findViewById(R.id.btn_enabled)));

        click(item(main, id), R.id.btn_enabled);
        // Switching back on restores the edited time, not the editor default.
        assertEquals(singletonMap(id, moved), ringAlarms(host));
        assertTrue(alarms.queryForId(id).enabled());
        relayout(flow);
        assertEquals(R.drawable.item_button_orange, background(item(main, id).findViewById(R.id.btn_enabled)));

        // A long press puts the list into remove mode; the next layout shows the remove button.
        assertTrue(item(main, id).performLongClick());
        relayout(flow);
        View remove = item(main, id).findViewById(R.id.btn_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        host.idle();
        // After the delete, only the two blank end rows are left in the adapter.
        assertEquals("only the two blank ends", 2, flow.getAdapter().getCount());
        assertNull(host.clock.pendingAlarm(id));
        assertTrue(ringAlarms(host).isEmpty());
        assertNull(alarms.queryForId(id));
    }

    @Test
    public void napTimerCountsDownAndRingsAtTheEnd() throws Exception {
        // Alarm id 1 is the nap timer's own row throughout this test.
        NapTimerActivity nap = Robolectric.buildActivity(NapTimerActivity.class).setup().get();
        host.idle();
        assertEquals(0, shownSeconds(nap));
        // Ticking stretch in the settings drawer and confirming saves it to row 1.
        click(nap, R.id.btn_settings);
        click(nap, R.id.cb_stretch);
        click(nap, R.id.btn_setting_ok);
        assertTrue("the drawer's stretch is saved", alarms.queryForId(1L).getBgImageStretch());
        // Starting at zero time is refused with a toast, and nothing is scheduled.
        click(nap, R.id.tb_start_stop);
        assertEquals(nap.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());
        assertTrue(ringAlarms(host).isEmpty());

        // The thumb sits at the top; a press beside it does not take it, one at its edge does.
        JogWheelView wheel = nap.findViewById(R.id.jw_time);
        // Half the thumb's height; the thumb rests at the top of the wheel, centred on cx.
        int half = nap.getResources().getDrawable(R.drawable.jog_thumb).getIntrinsicHeight() / 2;
        int cx = wheel.getWidth() / 2;
        // The press lands more than a full thumb width to the right of the thumb, so the drag is
        // ignored and the time stays 0.
        drag(wheel, cx + 2 * half + 10, half, wheel.getWidth(), cx);
        assertEquals(0, shownSeconds(nap));
        // The press lands just inside the thumb's left edge, so dragging to the right edge at
        // height cx sets 30 minutes.
        drag(wheel, cx - half - 5, half, wheel.getWidth(), cx);
        assertEquals(30 * 60, shownSeconds(nap));
        assertEquals("the ring's colours turn about its centre", cx, gradientCentre(wheel), 1f);

        // Five minutes, as the due window below shows.
        wheel.setPosition(5);
        click(nap, R.id.tb_start_stop);
        long due = at(1L) - System.currentTimeMillis();
        // Due more than four and at most five minutes from now.
        assertTrue(due > 4 * 60_000 && due <= 5 * 60_000);
        assertEquals(singletonMap(1L, at(1L)), ringAlarms(host));
        // Tapping the status bar notification reopens the nap timer screen.
        assertEquals(NapTimerActivity.class.getName(),
                shadowOf(statusBar().contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int before = shownSeconds(nap);
        // A real one-second pause, because the shown countdown goes by the wall clock, not only by
        // looper time.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int shown = shownSeconds(nap);
        // The display has dropped below its earlier value but still reads at least 4:50.
        assertTrue(shown + " < " + before, shown < before && shown >= 4 * 60 + 50);
        // The gradient stays centred after the countdown redraws.
        assertEquals(cx, gradientCentre(wheel), 1f);

        host.fireNextAlarm();
        assertEquals(1L, currentAlarm());
        assertTrue(shadowOf(player).isReallyPlaying());
    }

    @Test
    public void dismissEndsAOneShotAlarmAndMovesAWeeklyOneToItsNextDay() {
        MainActivity main = openMain();
        long once = saveNewAlarm(main, "Once", null);
        // two days ahead, so it never falls on the one-shot alarm's instant, even just before midnight
        int dayAfterTomorrow = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
        long weekly = saveNewAlarm(main, "Weekly", () -> {
            main.findViewById(R.id.rb_weekly).performClick();
            AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
            // The day list is indexed from 0, so day number d is item d - 1.
            shadowOf(days.getListView()).performItemClick(dayAfterTomorrow - 1);
            days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
        });

        // The one-shot alarm, a minute away, is the earlier of the two, so it fires first.
        host.fireNextAlarm();
        assertEquals(once, currentAlarm());
        click(host.open(AlarmNotificationActivity.class), R.id.btn_dismiss);
        assertNull(host.clock.pendingAlarm(once));
        // Dismissing a one-shot alarm switches its row off.
        assertFalse(alarms.queryForId(once).enabled());

        host.fireNextAlarm();
        assertEquals(weekly, currentAlarm());
        click(host.open(AlarmNotificationActivity.class), R.id.btn_dismiss);
        // Dismissing the weekly alarm reschedules it, and the row stays enabled.
        Calendar next = host.clock.pendingAlarm(weekly).calendar();
        assertTrue(alarms.queryForId(weekly).enabled());
        assertEquals(dayAfterTomorrow, next.get(Calendar.DAY_OF_WEEK));
        assertTrue(next.after(Calendar.getInstance()));
        assertEquals(singletonMap(weekly, next.getTimeInMillis()), ringAlarms(host));
    }

    @Test
    public void snoozeBringsTheAlarmBackAfterItsMinutesAndLocksTheEditor() {
        MainActivity main = openMain();
        long id = saveNewAlarm(main, "Snooze", null);
        host.fireNextAlarm();
        AlarmNotificationActivity screen = host.open(AlarmNotificationActivity.class);
        // Snooze closes the screen, empties the firing queue and stops the sound.
        click(screen, R.id.btn_snooze);
        assertTrue(screen.isFinishing());
        assertEquals(0, host.notifier.firingAlarmCount());
        assertFalse(shadowOf(player).isReallyPlaying());
        long due = at(id) - System.currentTimeMillis();
        // Because the seconds are zeroed, the due time falls between four and five minutes away.
        assertTrue("5 default minutes, seconds zeroed: " + due, due > 4 * 60_000 && due <= 5 * 60_000);
        assertEquals(singletonMap(id, at(id)), ringAlarms(host));
        assertTrue(host.clock.isSnoozing(id));
        assertTrue(alarms.queryForId(id).enabled());

        // While snoozing, opening the editor is refused with a toast.
        shadowOf((ListView) main.findViewById(R.id.cover_flow)).performItemClick(1);
        assertEquals(main.getString(R.string.you_cannot_change_options_when_snoozing),
                ShadowToast.getTextOfLatestToast());
        long snoozed = at(id);
        // Switching a snoozing alarm off is refused too, and its pending time is left as it was.
        click(item(main, id), R.id.btn_enabled);
        assertEquals(main.getString(R.string.you_cannot_turn_off_the_alarm_when_snoozing),
                ShadowToast.getTextOfLatestToast());
        assertEquals(snoozed, at(id));

        // The snoozed alarm rings again when its AlarmManager alarm fires.
        host.fireNextAlarm();
        assertEquals(id, currentAlarm());
        // snoozing compares times of day, which are 24-hour
        assertNotEquals(new AlarmTime(14, 5, 0).getHHMM(), new AlarmTime(2, 5, 0).getHHMM());
    }

    @Test
    public void aBarcodeAlarmIsAcknowledgedOnlyByAMatchingScan() {
        MainActivity main = openMain();
        long id = saveNewAlarm(main, "Scan", () -> {
            // Item 1 of the dismiss-method list selects barcode; the barcode button then starts
            // the scanner, whose result is saved with the alarm.
            choose(main, R.id.rb_dismiss_method, 1);
            main.findViewById(R.id.rb_dismiss_barcode).performClick();
            scanFor(main, "4901234567894", "Box");
        });
        assertEquals("4901234567894", alarms.queryForId(id).getBarcodeValue());

        host.fireNextAlarm();
        AlarmNotificationActivity screen = host.open(AlarmNotificationActivity.class);
        // With a barcode method set, dismiss starts the scanner instead of acknowledging.
        screen.findViewById(R.id.btn_dismiss).performClick();
        scanFor(screen, "123", null);
        // A non-matching scan shows a toast; the alarm keeps ringing and stays current.
        assertEquals("Wrong barcode", ShadowToast.getTextOfLatestToast());
        assertEquals(id, currentAlarm());
        assertTrue(shadowOf(player).isReallyPlaying());

        screen.findViewById(R.id.btn_dismiss).performClick();
        scanFor(screen, "4901234567894", null);
        // A matching scan acknowledges the alarm, empties the queue and disables the one-shot row.
        assertEquals(0, host.notifier.firingAlarmCount());
        assertFalse(alarms.queryForId(id).enabled());
    }

    @Test
    public void aSpeechAlarmIsAcknowledgedOnlyByASentenceReadCloseEnough() {
        MainActivity main = openMain();
        long id = saveNewAlarm(main, "Speak", () -> {
            // Item 2 of the dismiss-method list selects speech; item 0 of the next list picks the
            // sentence set.
            choose(main, R.id.rb_dismiss_method, 2);
            choose(main, R.id.rb_dismiss_speech, 0);
        });
        host.fireNextAlarm();
        click(host.open(AlarmNotificationActivity.class), R.id.btn_dismiss);
        SpeechDialog dialog = (SpeechDialog) ShadowDialog.getLatestDialog();
        // The sentence the user is asked to read aloud.
        String sentence = ((TextView) dialog.findViewById(R.id.tv_msg2)).getText().toString();

        // Once the recognizer is ready, playback pauses so the microphone does not hear the alarm.
        dialog.onReadyForSpeech(new Bundle());
        host.idle();
        assertFalse("quiet while listening", shadowOf(player).isReallyPlaying());
        // Neither candidate counts: one is unrelated, and the other contains the sentence inside a
        // longer phrase.
        dialog.onResults(heard("zzz", "It is a wet and windy " + sentence));
        host.idle();
        assertEquals(id, currentAlarm());
        assertTrue("rings again after a miss", shadowOf(player).isReallyPlaying());

        // The sentence with its first character missing is accepted as close enough.
        dialog.onResults(heard("zzz", sentence.substring(1)));
        host.idle();
        assertEquals(0, host.notifier.firingAlarmCount());
        assertFalse(alarms.queryForId(id).enabled());
        // Closing the dialog destroys its speech recognizer.
        click(dialog.getWindow().getDecorView(), R.id.btn_close);
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void twoAlarmsAtOnceRingOneAfterTheOther() {
        MainActivity main = openMain();
        long first = saveNewAlarm(main, "First", null);
        long second = saveNewAlarm(main, "Second", null);
        // fire triggers only the service alarm carrying that id, so the two alarms are queued one
        // after the other.
        fire(first);
        fire(second);
        assertEquals(2, host.notifier.firingAlarmCount());
        assertEquals(first, currentAlarm());
        // The second alarm waits in the queue without creating a player.
        assertEquals("only the first one sounds", 1, players);

        AlarmNotificationActivity screen = host.open(AlarmNotificationActivity.class);
        assertEquals("First", text(screen, R.id.tv_alarm_name));
        click(screen, R.id.btn_dismiss);
        // Dismissing the first alarm starts the second with a new player and renames the screen.
        assertEquals(second, currentAlarm());
        assertEquals(2, players);
        assertTrue(shadowOf(player).isReallyPlaying());
        assertEquals("Second", text(screen, R.id.tv_alarm_name));

        click(screen, R.id.btn_dismiss);
        assertEquals(0, host.notifier.firingAlarmCount());
        assertFalse(shadowOf(player).isReallyPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // Once nothing is left ringing, the dismiss and snooze buttons are hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_dismiss).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_snooze).getVisibility());
        assertFalse(alarms.queryForId(first).enabled());
        assertFalse(alarms.queryForId(second).enabled());
    }

    @Test
    public void theStatusBarNamesTheNextAlarmUnlessNoneIsLeftOrItIsSwitchedOff() {
        // The controller is kept so settings can pause and resume this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.idle();
        MainActivity main = controller.get();
        long id = saveNewAlarm(main, "Bar", null);
        String next = host.clock.pendingAlarm(id).notificationFormatString(main);
        // The notification text begins with the alarm's formatted time, followed by further text
        // in parentheses.
        assertTrue(statusBarText().startsWith("Next alarm: " + next + " ("));
        // The notification's intent carries the id of the next alarm.
        assertEquals(id, shadowOf(statusBar().contentIntent).getSavedIntent()
                .getLongExtra(AlarmClockService.KEY_NEXT_ALARM_ID, -1));
        // The lock-screen system setting gets the same formatted time.
        assertEquals(next, lockScreenText());

        // With vacation mode on, or the icon setting off, no notification is posted; it comes back
        // only with vacation off and the icon on.
        settings(controller, true, true);
        assertNull(statusBarText());
        settings(controller, false, false);
        assertNull(statusBarText());
        settings(controller, false, true);
        assertNotNull(statusBarText());

        // Switching off the only alarm removes the notification and sets the lock-screen text to
        // say no alarms are set.
        click(item(main, id), R.id.btn_enabled);
        assertNull(statusBarText());
        assertEquals("No alarms set", lockScreenText());
    }

    @Test
    public void afterARebootTheEnabledAlarmsArePendingAgain() {
        MainActivity main = openMain();
        long on = saveNewAlarm(main, "On", null);
        long off = saveNewAlarm(main, "Off", null);
        // Dismissing a one-shot alarm disables it, so after the reboot only "On" should be
        // pending.
        host.clock.dismissAlarm(off);
        long time = at(on);
        // a nap timer whose end passed while the phone was off
        Calendar past = Calendar.getInstance();
        // Subtracting a minute through Calendar keeps hour and minute correct across midnight.
        past.add(Calendar.MINUTE, -1);
        AlarmInfo nap = alarms.queryForId(1L);
        nap.setTime(new AlarmTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 0));
        nap.setEnabled(true);
        alarms.update(nap);

        // the reboot clears AlarmManager and starts a fresh process
        AlarmManager manager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Cancels every scheduled PendingIntent to mimic AlarmManager forgetting its alarms.
        for (ScheduledAlarm alarm : host.alarmManager().getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        Host rebooted = new Host();
        // The boot receiver only starts the clock service with the device-boot command;
        // rebooted.idle() then lets the service run it.
        new ReceiverDeviceBoot().onReceive(rebooted.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(rebooted.app).peekNextStartedService();
        assertEquals(AlarmClockService.class.getName(), started.getComponent().getClassName());
        assertEquals(AlarmClockService.COMMAND_DEVICE_BOOT, started.getIntExtra(AlarmClockService.COMMAND_EXTRA, 0));
        rebooted.idle();

        // "On" is rescheduled at exactly its earlier instant.
        assertEquals(time, rebooted.clock.pendingAlarm(on).calendar().getTimeInMillis());
        assertEquals(singletonMap(on, time), ringAlarms(rebooted));
        // The nap timer's end has already passed, so the boot pass switches it off instead of
        // scheduling it.
        assertFalse(alarms.queryForId(1L).enabled());
        // Alarms remain pending, so the service keeps running.
        assertFalse(shadowOf(rebooted.clock).isStoppedBySelf());
    }

    // ---- rules and branches ----

    @Test
    public void pendingAlarmListKeepsOneAlarmManagerAlarmPerId() {
        PendingAlarmList list = new PendingAlarmList(host.app);
        // soon is the earlier of the two times, as nextAlarmId shows below.
        AlarmTime soon = AlarmTime.snoozeInMillisUTC(10);
        AlarmTime later = AlarmTime.snoozeInMillisUTC(20);
        list.put(7, later);
        // A second put for id 7 replaces the earlier entry; ringAlarms would fail if two
        // AlarmManager alarms existed for one id.
        list.put(7, soon);
        list.put(8, later);
        assertEquals(soon, list.pendingTime(7));
        Map<Long, Long> both = new HashMap<>();
        both.put(7L, soon.calendar().getTimeInMillis());
        both.put(8L, later.calendar().getTimeInMillis());
        assertEquals(both, ringAlarms(host));
        // nextAlarmId returns the id with the earliest time.
        assertEquals(7, list.nextAlarmId());

        // Removing an id that was never added changes nothing.
        list.remove(9);
        list.remove(7);
        assertEquals(singletonMap(8L, later.calendar().getTimeInMillis()), ringAlarms(host));
        assertEquals(8, list.nextAlarmId());
    }

    @Test
    public void notificationServiceWithNoRingingAlarmDoesNothing() {
        // With an empty queue, asking for the current alarm throws.
        assertThrows(NotificationService.NoAlarmsException.class, () -> host.notifier.currentAlarmId());
        // Acknowledging or resuming with nothing ringing has no effect.
        host.notifier.acknowledgeCurrentNotification(0);
        host.notifier.resumeNotification();
        // Snoozing an id that has no row leaves nothing scheduled.
        host.clock.snoozeAlarm(99); // an alarm deleted while it rang
        // A null intent, and an intent without an alarm id, both start nothing.
        host.notifier.onStartCommand(null, 0, 98);
        host.notifier.onStartCommand(new Intent(host.app, NotificationService.class), 0, 99);
        assertEquals(0, host.notifier.firingAlarmCount());
        assertEquals(0, players);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(ringAlarms(host).isEmpty());
    }

    @Test
    public void clockServiceRejectsUnknownCommandsAndStopsWhenARefreshFindsNothingPending() {
        Intent unknown = new Intent(host.app, AlarmClockService.class).putExtra(AlarmClockService.COMMAND_EXTRA, 42);
        // Command 42 is not one the service handles, so it throws.
        assertThrows(IllegalArgumentException.class, () -> host.clock.onStartCommand(unknown, 0, 1));

        // A refresh with no pending alarms writes the no-alarms text and makes the service stop
        // itself.
        new ReceiverNotificationRefresh().onReceive(host.app, new Intent());
        host.idle();
        assertEquals("No alarms set", lockScreenText());
        assertTrue(shadowOf(host.clock).isStoppedBySelf());
    }

    @Test
    public void clockBinderRunsEarlyCallsInOrderOnceConnected() throws Exception {
        AlarmClockServiceBinder binder = new AlarmClockServiceBinder(host.app);
        // A call that returns a value cannot be answered before binding, so it throws.
        assertThrows(RemoteException.class, () -> binder.isSnoozing(1L));
        // Calls that return nothing do not throw before binding and have no effect until the
        // service connects.
        binder.unscheduleAlarmIfNotSnoozing(1L);
        binder.scheduleAlarm(1L);
        assertNull(host.clock.pendingAlarm(1L));

        // Binding and idling let the connection run the queued calls in the order they were made.
        binder.bind();
        host.idle();
        assertNotNull("unschedule ran first, then schedule", host.clock.pendingAlarm(1L));
        assertFalse(binder.isSnoozing(1L));
    }

    // ---- helpers ----

    private MainActivity openMain() {
        // Created through resume, then idled so the list is filled before a test touches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        return main;
    }

    /** Opens the editor on a new alarm (one minute from now), names it, edits it further, saves. */
    private long saveNewAlarm(MainActivity main, String name, Runnable edit) {
        main.findViewById(R.id.btn_new_alarm).performClick();
        // The name button opens a dialog whose view is the EditText for the name.
        main.findViewById(R.id.rb_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Extra edits run while the editor is still open, before it is saved.
        if (edit != null) {
            edit.run();
        }
        click(main, R.id.btn_setting_ok);
        // Looks the alarm up by name and takes the first match, so each test gives its alarms
        // distinct names.
        return alarms.queryForEq("name", name).get(0).getAlarmId();
    }

    private static void choose(Activity activity, int viewId, int item) {
        // The clicked view opens a list dialog, and the item is chosen by its position.
        activity.findViewById(viewId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
    }

    /** Scans with the scanner the activity started (backing out if it stays open); hands back its result. */
    private static void scanFor(Activity activity, String content, String name) {
        // Consumes the activity's next started-for-result intent, so each scan needs its own
        // launch.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The scanner's layout is read by position: content in the first EditText, the optional
        // name in the second, and the confirm control last.
        ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(content);
        if (name != null) {
            ((EditText) root.getChildAt(1)).setText(name);
        }
        root.getChildAt(root.getChildCount() - 1).performClick();
        // If confirming did not finish the scanner, backing out sets its result instead.
        if (!capture.isFinishing()) {
            capture.onBackPressed();
        }
        // Passes the scanner's result code and data back to the activity that asked for them.
        shadowOf(activity).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle heard(String... candidates) {
        Bundle results = new Bundle();
        // The recognizer's candidates are listed under RESULTS_RECOGNITION, in the order given.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        return results;
    }

    private static View item(MainActivity main, long id) {
        ListView flow = main.findViewById(R.id.cover_flow);
        // Only rows that are currently laid out are searched; a row is matched when its enabled
        // button is tagged with the alarm id as a Long.
        for (int i = 0; i < flow.getChildCount(); i++) {
            View button = flow.getChildAt(i).findViewById(R.id.btn_enabled);
            if (button != null && Long.valueOf(id).equals(button.getTag())) {
                return flow.getChildAt(i);
            }
        }
        throw new AssertionError("no list item for alarm " + id);
    }

    private static void drag(JogWheelView wheel, float fromX, float fromY, float toX, float toY) {
        // Down at the start point, then a move and an up at the target, 10 ms apart.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Where the wheel's sweep gradient has its centre, on the x axis. */
    private static float gradientCentre(JogWheelView wheel) {
        Matrix local = new Matrix();
        ((Paint) ReflectionHelpers.getField(wheel, "mPaint")).getShader().getLocalMatrix(local);
        float[] centre = {0, 0};
        // Mapping the point (0, 0) through the local matrix gives where the shader's origin was
        // placed.
        local.mapPoints(centre);
        return centre[0];
    }

    private static void relayout(View view) {
        // Measures at the view's current size and lays it out in the same bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private long at(long id) {
        // Throws NullPointerException when the id has nothing pending, since pendingAlarm then
        // returns null.
        return host.clock.pendingAlarm(id).calendar().getTimeInMillis();
    }

    private void fire(long id) {
        for (ScheduledAlarm alarm : host.alarmManager().getScheduledAlarms()) {
            // Only service alarms carrying this id are fired; every other scheduled alarm is left
            // alone.
            if (shadowOf(alarm.operation).isService() && alarmId(alarm) == id) {
                host.alarmManager().fireAlarm(alarm);
            }
        }
        host.idle();
    }

    /** The ring alarms in AlarmManager by alarm id; fails on a second one for an id. */
    private static Map<Long, Long> ringAlarms(Host host) {
        Map<Long, Long> ring = new HashMap<>();
        for (ScheduledAlarm alarm : host.alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isService()) {
                // put returns the previous value for the key, so a non-null result means a second
                // alarm exists for the same id.
                assertNull("one AlarmManager alarm per id", ring.put(alarmId(alarm), alarm.triggerAtTime));
            }
        }
        return ring;
    }

    private static long alarmId(ScheduledAlarm alarm) {
        // An alarm without the id extra reads as -1.
        return shadowOf(alarm.operation).getSavedIntent().getLongExtra(NotificationService.EXTRA_ALARM_ID, -1);
    }

    /** The ringing alarm's id, or -1. */
    private long currentAlarm() {
        try {
            return host.notifier.currentAlarmId();
        } catch (NotificationService.NoAlarmsException e) {
            return -1;
        }
    }

    private Notification statusBar() {
        // Null when no notification with this id is posted.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmClockService.NOTIFICATION_BAR_ID);
    }

    private String statusBarText() {
        // Null when nothing is posted; otherwise the notification's main text.
        return statusBar() == null ? null : statusBar().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String lockScreenText() {
        // Reads the system's next-alarm text that the clock service writes.
        return Settings.System.getString(host.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
    }

    /** Sets vacation mode and the icon setting, then comes back to the list. */
    private void settings(ActivityController<MainActivity> list, boolean vacation, boolean icon) {
        // commit writes the preferences synchronously, so they are already stored when the
        // activity resumes.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("KEY_CHK_VACATION_MODE", vacation)
                .putBoolean("KEY_DEFAULT_CHK_NOTIFICATION_ICON", icon).commit();
        // Pausing and resuming runs the list's resume path with the new values.
        list.pause().resume();
        host.idle();
    }

    private Vibrator vibrator() {
        return (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private void click(View root, int id) {
        // Idles afterwards so work posted by the click finishes before any assertion.
        root.findViewById(id).performClick();
        host.idle();
    }

    /** The drawable resource a view shows: an ImageView's image, else its background. */
    private static int background(View view) {
        // Returns the resource id the drawable was created from, so assertions can compare it with
        // R.drawable ids.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    /** The nap timer's remaining time in seconds, read from its digit images (mmm:ss). */
    private static int shownSeconds(NapTimerActivity nap) {
        int[] views = {R.id.iv_min_1, R.id.iv_min_2, R.id.iv_min_3, R.id.iv_sec_1, R.id.iv_sec_2};
        // Positional weights for three minute digits and two second digits, in seconds: 100, 10
        // and 1 minutes become 6000, 600 and 60.
        int[] weights = {6000, 600, 60, 10, 1};
        int seconds = 0;
        for (int i = 0; i < views.length; i++) {
            int res = background(nap.findViewById(views[i]));
            String name = nap.getResources().getResourceEntryName(res);
            // The digit is the last character of the image's resource name; for example, names
            // ending 0, 0, 5, 0, 0 give 5 × 60 = 300 seconds.
            seconds += weights[i] * (name.charAt(name.length() - 1) - '0');
        }
        return seconds;
    }
}
