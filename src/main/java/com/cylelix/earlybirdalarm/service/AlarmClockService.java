/*
 * Keeps an in-memory list of pending alarm times in step with the stored alarms, and shows the
 * next one in an ongoing status-bar notification and in the system's next-alarm setting. onCreate
 * loads the enabled alarms into pendingAlarms; start commands then reschedule, refresh or check
 * for shutdown, and bound clients reach the create, schedule, acknowledge, snooze and dismiss
 * methods through the inner binder. Those methods change pendingAlarms, and usually the stored
 * enabled flag, and then call refreshNotification so the notification matches. After each command,
 * and on unbind, the service stops itself if no alarm is pending.
 */
package com.cylelix.earlybirdalarm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.AppSettings;
import com.cylelix.earlybirdalarm.common.PendingAlarmList;
import com.cylelix.earlybirdalarm.common.contract.Week;
import com.cylelix.earlybirdalarm.database.DbContract;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.receiver.ReceiverNotificationRefresh;
import com.cylelix.earlybirdalarm.ui.activity.MainActivity;
import com.cylelix.earlybirdalarm.ui.activity.NapTimerActivity;

import java.util.ArrayList;

/*
 * 闹钟的服务，在后台维持一些闹钟
 */
public final class AlarmClockService extends BaseService
{

    /**
     * Command codes sent in COMMAND_EXTRA; COMMAND_UNKNOWN is also the default when the extra has
     * no int, and it makes handleStart throw.
     */
    public static final int COMMAND_UNKNOWN = 1;
    public static final int COMMAND_NOTIFICATION_REFRESH = 2;
    public static final int COMMAND_DEVICE_BOOT = 3;
    public static final int COMMAND_TIMEZONE_CHANGE = 4;
    public static final int COMMAND_RELOAD_ALARMS = 5;

    /**
     * Extra key that carries the next alarm's id to MainActivity from the notification.
     */
    public static String KEY_NEXT_ALARM_ID = "KEY_NEXT_ALARM_ID";
    public static final String COMMAND_EXTRA = "command";
    public static final int NOTIFICATION_BAR_ID = 10001;

    /**
     * Recomputed from preferences; vacation mode forces it off whatever the icon setting says.
     */
    private boolean flagShowNotificationIcon = true;
    private PendingAlarmList pendingAlarms;
    private Notification notification;

    /**
     * Returned to every client that binds; getService hands them this instance.
     */
    private IBinder binder = new AlarmClockServiceInnerBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        //将pendingAlarms送入AlarmClockService托管
        pendingAlarms = new PendingAlarmList(getApplicationContext());
        //将所有的闹钟载入等待闹钟列表中
        for (Long id : alarmInfoDao.getEnabledAlarms()) {
            // Only ids not already pending are loaded.
            if (pendingAlarms.pendingTime(id) == null) {

                AlarmInfo alarmInfo = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
                AlarmTime atime = alarmInfo.getTime();

                // 排除一次性的早起闹钟（只在2个小时内生效）
                long sub = atime.calendar().getTimeInMillis() - System.currentTimeMillis();
                // The nap timer is kept only if it rings within the next 2 hours (7,200,000 ms). A
                // time at or before now also disables it.
                if (id == DbContract.NAP_TIMER_ID && (sub > 2 * 60 * 60 * 1000 || sub <= 0)) {
                    alarmInfoDao.enableAlarm(id, false);
                } else {
                    pendingAlarms.put(id, atime);
                }
            }
        }

        SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        flagShowNotificationIcon = mPreference.getBoolean("KEY_DEFAULT_CHK_NOTIFICATION_ICON", true);

        if (mPreference.getBoolean("KEY_CHK_VACATION_MODE", false)) {
            flagShowNotificationIcon = false;
        }
        // FLAG_ONGOING_EVENT keeps the user from clearing the notification; its text and intent
        // are filled in later by refreshNotification.
        notification = new Notification(R.drawable.alarmclock_notification, null, 0);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Periodic refreshing starts with the service and is stopped in onDestroy.
        ReceiverNotificationRefresh.startRefreshing(getApplicationContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // Both start entry points go through handleStart, which does nothing when given a null
        // intent.
        return START_STICKY_COMPATIBILITY;
    }

    private void handleStart(Intent intent, final int startId) {
        if (intent == null) {
            return;
        }

        // Intents without the extra, such as the one scheduleAlarm sends, only keep the service
        // started and run no command.
        if (intent.hasExtra(COMMAND_EXTRA)) {
            int command = intent.getExtras().getInt(COMMAND_EXTRA, COMMAND_UNKNOWN);

            // Posting the shutdown check defers it until the current work on this thread finishes,
            // so it sees the list as this command left it.
            Handler handler = new Handler();
            // 没有等待中的闹钟时停止服务
            Runnable shutdown = new Runnable() {
                @Override
                public void run() {
                    if (pendingAlarms.size() == 0) {
                        stopSelf();
                    }
                }
            };

            switch(command) {
                case COMMAND_NOTIFICATION_REFRESH:
                    refreshNotification();
                    handler.post(shutdown);
                    break;
                // Boot needs no rescheduling beyond what onCreate loaded, so it only checks
                // whether anything is pending.
                case COMMAND_DEVICE_BOOT:
                    handler.post(shutdown);
                    break;
                case COMMAND_TIMEZONE_CHANGE:
                    // Each pending id is re-read from storage and put back, so a snoozed alarm
                    // returns to its stored time, and every call also shows a toast.
                    for (long pendingId : pendingAlarms.pendingAlarms()) {
                        scheduleAlarm(pendingId);
                    }
                    handler.post(shutdown);
                    break;
                case COMMAND_RELOAD_ALARMS:
                    for (long pendingId : pendingAlarms.pendingAlarms()) {
                        scheduleAlarm(pendingId);
                    }
                    refreshNotification();
                    handler.post(shutdown);
                    break;
                case COMMAND_UNKNOWN:
                default:
                    // Senders must set one of the listed codes; anything else throws.
                    throw new IllegalArgumentException("Unknown service command.");
            }
        }
    }

    /**
     * Re-reads the preferences after a settings change and then shows or cancels the notification
     * at once.
     */
    public void reloadFlagNotificationIcon() {
        SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        flagShowNotificationIcon = mPreference.getBoolean("KEY_DEFAULT_CHK_NOTIFICATION_ICON", true);

        if (mPreference.getBoolean("KEY_CHK_VACATION_MODE", false)) {
            flagShowNotificationIcon = false;
        }

        if(flagShowNotificationIcon) {
            refreshNotification();
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFICATION_BAR_ID);
        }
    }
    private void refreshNotification() {
        // With the icon off, the lock-screen next-alarm string is not updated either.
        if (!flagShowNotificationIcon) {
            return;
        }
        // 读取最近的一次闹钟time
        AlarmTime time = pendingAlarms.nextAlarmTime();
        String text;
        if (time != null) {
            text = getString(R.string.next_alarm) + " "
                    + time.notificationFormatString(getApplicationContext()) + " ("
                    + time.timeUntilString(getApplicationContext()) + ")";
        } else {
            text = getString(R.string.no_pending_alarms);
        }

        Intent editAlarmIntent;
        // The nap timer's id opens NapTimerActivity; any other id goes to MainActivity as an
        // extra.
        long _id = pendingAlarms.nextAlarmId();
        // The nap timer's id opens the nap timer instead of the alarm list, matching its special
        // handling in onCreate.
        if (_id == DbContract.NAP_TIMER_ID) {
            editAlarmIntent = new Intent(this, NapTimerActivity.class);
        } else {
            editAlarmIntent = new Intent(this, MainActivity.class);
            editAlarmIntent.putExtra(KEY_NEXT_ALARM_ID, _id);
        }
        editAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // 创建一个新的PendingIntent 及其说明，并将其交给状态的标签
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, editAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Context context = getApplicationContext();
        notification.setLatestEventInfo(context, getString(R.string.app_name), text, pendingIntent);

        // 将通知并将其发送到状态栏
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //如果有闹钟在等待，那么通知栏一直会显示
        if (pendingAlarms.size() > 0) {
            mNotificationManager.notify(NOTIFICATION_BAR_ID, notification);
        } else {
            mNotificationManager.cancel(NOTIFICATION_BAR_ID);
        }

        //锁屏
        String expNextAlarm = AppSettings.lockScreenString(getApplicationContext(), time);
        // A null result leaves the system setting unchanged.
        if (expNextAlarm != null) {
            Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, expNextAlarm);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate: stops the refresh, removes the notification, and writes the lock-screen
        // string for no alarm.
        ReceiverNotificationRefresh.stopRefreshing(getApplicationContext());

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_BAR_ID);

        String next = AppSettings.lockScreenString(getApplicationContext(), null);
        if (next != null) {
            Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, next);
        }
    }

    public class AlarmClockServiceInnerBinder extends Binder {
        public AlarmClockService getService() {
            return AlarmClockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means later clients get onRebind; with nothing pending the service stops
        // instead.
        if(pendingAlarms.size() == 0) {
            stopSelf();
            return false;
        } else {
            return true;
        }
    }

    public AlarmTime pendingAlarm(long id) {
        return pendingAlarms.pendingTime(id);
    }

    public AlarmTime[] pendingAlarmTimes() {
        return pendingAlarms.pendingTimes();
    }

    /**
     * The new id comes from storage, and scheduleAlarm re-reads it, so the pending time is built
     * from the saved data.
     */
    public void createAlarm(AlarmTime time) {
        AlarmInfo alarm = new AlarmInfo();
        // 将AlarmTime中的设置赋值到alarmInfo中去
        alarm.setTime(time);
        // 将alarmInfo中的数据加入到数据库中，并得到alarmInfo的id
        long id = alarmInfoDao.newAlarm(alarm);
        // 插入设置的不规则闹钟的日期 List
        irregularDayDao.insertIrregularDays(id, alarm.getTime().getIrregularDays());
        // 在AlarmClockService中用pendingAlarmList完成添加闹钟的操作
        scheduleAlarm(id);
    }

    public void deleteAlarm(long id) {
        // Removed from the pending list first, then its stored rows and irregular days are
        // deleted; no shutdown check follows.
        pendingAlarms.remove(id);
        alarmInfoDao.deleteAlarm(id);
        //同时将irregularDays清除
        irregularDayDao.deleteIrregularDays(id);
        refreshNotification();
    }

    /**
     * Does nothing for an id missing from storage; otherwise it queues the stored time, marks the
     * alarm enabled, shows the remaining time and refreshes the notification.
     */
    public void scheduleAlarm(long id) {
        AlarmInfo alarm = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        if (alarm != null) {
            ArrayList<Long> irregularDays = irregularDayDao.getIrregularDays(alarm.getAlarmId());
            // Irregular days are read separately and attached before the time is taken from the
            // alarm.
            alarm.setIrregularDays(irregularDays);
            pendingAlarms.put(id, alarm.getTime());
            alarmInfoDao.enableAlarm(id, true);
            String text;
            AlarmTime time = alarm.getTime();
            if (time != null) {
                text = getString(R.string.remaining_time) + time.timeUntilString(getApplicationContext());
            } else {
                text = getString(R.string.no_pending_alarms);
            }
            Context context = getApplicationContext();
            //一个最基本的toast创建
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

            //启动service
            Intent serviceIntent = new Intent(getApplicationContext(), AlarmClockService.class);
            // Moves the service into the started state so it outlives its bound clients; this
            // intent has no command extra, so handleStart ignores it.
            startService(serviceIntent);

            refreshNotification();
        }
    }

    /**
     * Called after an alarm fires: alarms that cannot fire again are disabled in storage, and
     * repeating ones are put back with the time read from storage.
     */
    public void acknowledgeAlarm(long id) {
        AlarmInfo alarm = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        if (alarm != null) {
            pendingAlarms.remove(id);
            AlarmTime time = alarm.getTime();
            if (time.repeats() == AlarmTime.REPEAT_ONCE ||
                    (time.repeats() == AlarmTime.REPEAT_WEEK && time.getDaysOfWeek().equals(Week.NO_REPEATS)) ||
                    (time.repeats() == AlarmTime.REPEAT_IRREGULAR && !time.hasValidIrregularDays())) {
                alarmInfoDao.enableAlarm(id, false);
            } else if (time.repeats() == AlarmTime.REPEAT_WEEK) {
                pendingAlarms.put(id, time);
            } else if (time.repeats() == AlarmTime.REPEAT_IRREGULAR) {
                pendingAlarms.put(id, time);
            }
            refreshNotification();
        }
    }

    /**
     * False for ids missing from storage and for alarms that are not pending.
     */
    public boolean isSnoozing(long id) {
        AlarmInfo info = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        if (info != null) {
            AlarmTime nextAlarmTime = info.getTime();
            AlarmTime pendingTime = pendingAlarms.pendingTime(id);
            // A snooze changes only the pending time, not the stored one, so a difference means
            // snoozing.
            return (pendingTime != null && nextAlarmTime.getHHMM() != pendingTime.getHHMM());
        } else {
            return false;
        }
    }

    /**
     * Dismisses only when the pending clock time equals the stored one; during a snooze it shows a
     * toast instead, and a non-pending alarm is left alone.
     */
    public void dismissAlarmIfNotSnoozing(long id) {
        AlarmInfo info = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        if (info != null) {
            AlarmTime nextAlarmTime = info.getTime();
            AlarmTime pendingTime = pendingAlarms.pendingTime(id);
            if (pendingTime != null) {
                if (nextAlarmTime.getHHMM() == pendingTime.getHHMM()) {
                    pendingAlarms.remove(id);
                    alarmInfoDao.enableAlarm(id, false);
                    refreshNotification();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.you_cannot_turn_off_the_alarm_when_snoozing),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Unlike dismissAlarmIfNotSnoozing, this removes and disables a stored alarm even while it is
     * snoozing.
     */
    public void dismissAlarm(long id) {
        AlarmInfo info = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        if (info != null) {
            pendingAlarms.remove(id);
            alarmInfoDao.enableAlarm(id, false);
            refreshNotification();
        }
    }

    /**
     * Uses the snooze length stored with the alarm.
     */
    public void snoozeAlarm(long id) {
        AlarmInfo info = alarmInfoDao.readAlarmInfo(id, irregularDayDao);
        if (info != null) {
            int snoozeMinutes = info.getSnoozeMinutes();
            snoozeAlarmFor(id, snoozeMinutes);
        }
    }

    /**
     * Only the pending time changes and storage is untouched, which is the difference isSnoozing
     * detects; the id is not checked against storage.
     */
    public void snoozeAlarmFor(long id, int minutes) {
        pendingAlarms.remove(id);
        AlarmTime snoozeTime = AlarmTime.snoozeInMillisUTC(minutes);
        pendingAlarms.put(id, snoozeTime);
        refreshNotification();
    }

}
