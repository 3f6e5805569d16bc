package com.cylelix.earlybirdalarm.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.service.NotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The alarms waiting to ring, by id. Each one has an AlarmManager alarm that starts
 * NotificationService for its id at its time.
 */
public final class PendingAlarmList {
    private final HashMap<Long, AlarmTime> pendingAlarms = new HashMap<>();
    private final AlarmManager alarmManager;
    private final Context context;

    public PendingAlarmList(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Replaces any time already pending for this id.
     */
    public void put(long id, AlarmTime time) {
        remove(id);
        pendingAlarms.put(id, time);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.calendar().getTimeInMillis(),
                notifyIntent(id));
    }

    public void remove(long id) {
        if (pendingAlarms.remove(id) != null) {
            alarmManager.cancel(notifyIntent(id));
        }
    }

    public AlarmTime pendingTime(long id) {
        return pendingAlarms.get(id);
    }

    public AlarmTime[] pendingTimes() {
        return pendingAlarms.values().toArray(new AlarmTime[pendingAlarms.size()]);
    }

    /**
     * A copy of the ids, so callers may reschedule while they iterate it.
     */
    public List<Long> pendingAlarms() {
        return new ArrayList<>(pendingAlarms.keySet());
    }

    public AlarmTime nextAlarmTime() {
        long id = nextAlarmId();
        return id == -1 ? null : pendingAlarms.get(id);
    }

    public long nextAlarmId() {
        long nextId = -1;
        AlarmTime next = null;
        for (Map.Entry<Long, AlarmTime> entry : pendingAlarms.entrySet()) {
            if (next == null || entry.getValue().compareTo(next) < 0) {
                next = entry.getValue();
                nextId = entry.getKey();
            }
        }
        return nextId;
    }

    public int size() {
        return pendingAlarms.size();
    }

    /**
     * One PendingIntent per id: the id is both the request code and the extra.
     */
    private PendingIntent notifyIntent(long id) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(NotificationService.EXTRA_ALARM_ID, id);
        return PendingIntent.getService(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
