/*
 * Each start intent carries an alarm id. A new id joins a queue of firing alarms, and only the
 * head of that queue rings, with sound, vibration and a wake lock that turns the screen on.
 * AlarmNotificationActivity is brought forward on every start that has an id. Bound clients call
 * acknowledgeCurrentNotification, which drops the head and reports a snooze or an acknowledgement
 * to AlarmClockService; it then rings the next id, or releases the wake lock and stops the
 * service. The ringing alarm's sound settings stay in fields, so pause and resume can rebuild the
 * player from them.
 */
package com.cylelix.earlybirdalarm.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.ui.activity.AlarmNotificationActivity;
import com.cylelix.earlybirdalarm.util.Logger;

import java.util.LinkedList;

/**
 * Rings alarms: AlarmManager starts it with an alarm's id at that alarm's time.
 */
public class NotificationService extends BaseService {
    /**
     * The id of the alarm that rings, set by PendingAlarmList on the AlarmManager intent.
     */
    public static final String EXTRA_ALARM_ID = "alarm_id";

    /**
     * Wait 500 ms, then vibrate for 1000 ms; startNotification passes repeat index 0, so the
     * pattern loops until cancel.
     */
    private static final long[] VIBRATE_PATTERN = {500, 1000};
    /**
     * Fade-in raises the volume from 0 to the alarm's volume in this many steps, one a second.
     */
    private static final int FADE_IN_STEPS = 20;
    private static final long FADE_IN_INTERVAL = 1000;

    public static class NoAlarmsException extends Exception {
    }

    public class NotificationServiceInnerBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    private final IBinder binder = new NotificationServiceInnerBinder();

    /**
     * Ringing alarms in the order they fired; the first one is the current one.
     */
    private final LinkedList<Long> firingAlarms = new LinkedList<>();
    private AlarmClockServiceBinder clock;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;

    private Uri tone;
    private boolean sound;
    private boolean fadeIn;
    private float volume;
    private float currentVolume;

    private final Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            // Each step adds a twentieth of the target volume and is capped at it. For example, a
            // volume of 0.8 rises by 0.04 a second and reaches 0.8 after about 20 steps, after
            // which the runnable stops posting itself.
            currentVolume = Math.min(volume, currentVolume + volume / FADE_IN_STEPS);
            mediaPlayer.setVolume(currentVolume, currentVolume);
            if (currentVolume < volume) {
                handler.postDelayed(fadeInRunnable, FADE_IN_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EarlyBird:ring");
        // Binding here lets the snooze and acknowledge calls queue until AlarmClockService
        // connects.
        clock = new AlarmClockServiceBinder(getApplicationContext());
        clock.bind();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, gives -1; such a start only returns.
        long id = (intent == null) ? -1 : intent.getLongExtra(EXTRA_ALARM_ID, -1);
        if (id != -1) {
            // A duplicate id is not queued twice, but the activity is still brought forward.
            if (!firingAlarms.contains(id)) {
                firingAlarms.add(id);
                // Only the first ringing alarm sounds; the others wait for it to be acknowledged.
                if (firingAlarms.size() == 1) {
                    // The lock is taken only when the queue goes from empty to one alarm; this
                    // pairs with the single release when it empties again.
                    wakeLock.acquire();
                    startNotification(id);
                }
            }
            // A service is not an activity context, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            Intent notifyActivity = new Intent(getApplicationContext(), AlarmNotificationActivity.class);
            notifyActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(notifyActivity);
        }
        // If the process is killed, the service is not recreated until another start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopNotification();
        // When the service is destroyed with nothing ringing, the lock is not held, and releasing
        // an unheld lock would throw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        clock.unbind();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int firingAlarmCount() {
        return firingAlarms.size();
    }

    /**
     * With no ringing alarm there is no id to give, so the checked exception makes callers handle
     * the empty queue.
     */
    public long currentAlarmId() throws NoAlarmsException {
        if (firingAlarms.isEmpty()) {
            throw new NoAlarmsException();
        }
        return firingAlarms.getFirst();
    }

    /**
     * Silences the current alarm and tells AlarmClockService: a snooze for a positive number of
     * minutes, else an acknowledgement. The next ringing alarm then starts, or the service stops.
     */
    public void acknowledgeCurrentNotification(int snoozeMinutes) {
        if (firingAlarms.isEmpty()) {
            return;
        }
        long id = firingAlarms.removeFirst();
        stopNotification();
        // Zero and negative values both count as an acknowledgement; for example, -1 acknowledges.
        if (snoozeMinutes > 0) {
            clock.snoozeAlarmFor(id, snoozeMinutes);
        } else {
            clock.acknowledgeAlarm(id);
        }
        if (firingAlarms.isEmpty()) {
            // This release matches the one acquire made when the first alarm joined the queue;
            // alarms queued behind it do not acquire again, so the count stays balanced.
            wakeLock.release();
            stopSelf();
        } else {
            // The next alarm's settings replace the fields, and it rings from the start, fade-in
            // included.
            startNotification(firingAlarms.getFirst());
        }
    }

    /**
     * Stops the sound while the speech dialog listens.
     */
    public void pauseNotification() {
        stopSound();
    }

    public void resumeNotification() {
        // The null check keeps a resume without a pause from starting a second player; sound is
        // false when the ringing alarm is silent.
        if (!firingAlarms.isEmpty() && sound && mediaPlayer == null) {
            startSound();
        }
    }

    private void startNotification(long id) {
        AlarmInfo alarm = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        tone = alarm.getTone();
        sound = alarm.getSound();
        fadeIn = alarm.getFadeIn();
        // The alarm's volume is divided by 100 for MediaPlayer's 0.0 to 1.0 scale; for example, 70
        // gives 0.7.
        volume = alarm.getVolume() / 100f;
        if (sound) {
            startSound();
        }
        if (alarm.getVibrate()) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    private void startSound() {
        mediaPlayer = new MediaPlayer();
        // The stream type takes effect only when set before prepare; the alarm stream plays at the
        // device's alarm volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setLooping(true);
        try {
            mediaPlayer.setDataSource(getApplicationContext(), tone);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Logger.e(e);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        // Fade-in starts from silence, and its first step comes one interval after playback
        // starts.
        currentVolume = fadeIn ? 0 : volume;
        mediaPlayer.setVolume(currentVolume, currentVolume);
        mediaPlayer.start();
        if (fadeIn) {
            handler.postDelayed(fadeInRunnable, FADE_IN_INTERVAL);
        }
    }

    private void stopSound() {
        // Removing the runnable first keeps a pending fade step from calling setVolume on a player
        // that is released or null.
        handler.removeCallbacks(fadeInRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stopNotification() {
        stopSound();
        vibrator.cancel();
    }
}
