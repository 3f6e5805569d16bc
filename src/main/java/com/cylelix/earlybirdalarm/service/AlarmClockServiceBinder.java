/*
 * Wraps each AlarmClockService operation in a callback handed to ServiceBinder.call. The callback
 * runs at once when connected, or waits in a queue until onServiceConnected runs it in order.
 * bind() must be called first; a call made after unbind() stays queued until the next bind
 * connects. isSnoozing needs a result, so it cannot wait, and it fails instead of queuing.
 */
package com.cylelix.earlybirdalarm.service;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binds to AlarmClockService; calls made before the connection arrives run once it does.
 */
public class AlarmClockServiceBinder extends ServiceBinder<AlarmClockService> {

    public AlarmClockServiceBinder(Context context) {
        super(context, AlarmClockService.class);
    }

    @Override
    protected AlarmClockService serviceOf(IBinder binder) {
        // The cast requires the binder to be AlarmClockService's inner binder; a binder of any
        // other type throws ClassCastException.
        return ((AlarmClockService.AlarmClockServiceInnerBinder) binder).getService();
    }

    /**
     * The bound service, or null while not connected.
     */
    public AlarmClockService clock() {
        return service();
    }

    public void scheduleAlarm(final long id) {
        call(new Callback<AlarmClockService>() {
            public void run(AlarmClockService service) {
                service.scheduleAlarm(id);
            }
        });
    }

    /**
     * The service method this forwards to is dismissAlarmIfNotSnoozing.
     */
    public void unscheduleAlarmIfNotSnoozing(final long id) {
        call(new Callback<AlarmClockService>() {
            public void run(AlarmClockService service) {
                service.dismissAlarmIfNotSnoozing(id);
            }
        });
    }

    public void deleteAlarm(final long id) {
        call(new Callback<AlarmClockService>() {
            public void run(AlarmClockService service) {
                service.deleteAlarm(id);
            }
        });
    }

    public void reloadFlagNotificationIcon() {
        call(new Callback<AlarmClockService>() {
            public void run(AlarmClockService service) {
                service.reloadFlagNotificationIcon();
            }
        });
    }

    public void acknowledgeAlarm(final long id) {
        call(new Callback<AlarmClockService>() {
            public void run(AlarmClockService service) {
                service.acknowledgeAlarm(id);
            }
        });
    }

    public void snoozeAlarmFor(final long id, final int minutes) {
        call(new Callback<AlarmClockService>() {
            public void run(AlarmClockService service) {
                service.snoozeAlarmFor(id, minutes);
            }
        });
    }

    /**
     * A return value is needed now, so instead of queuing this throws RemoteException while there
     * is no connection; callers must handle that case.
     */
    public boolean isSnoozing(long id) throws RemoteException {
        if (service() == null) {
            throw new RemoteException("AlarmClockService is not connected");
        }
        return service().isSnoozing(id);
    }
}
