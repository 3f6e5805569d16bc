/*
 * Exposes NotificationService's acknowledge, pause and resume operations. Each is wrapped in a
 * ServiceCallback and handed to ServiceBinder.call, which runs it now if connected or holds it
 * until the connection arrives.
 */
package com.cylelix.earlybirdalarm.service;

import android.content.Context;
import android.os.IBinder;

/**
 * Binds to NotificationService; callbacks given to call() run once the connection is there.
 */
public class NotificationServiceBinder extends ServiceBinder<NotificationService> {

    /**
     * A named type for a NotificationService callback, used by the anonymous classes below.
     */
    public interface ServiceCallback extends Callback<NotificationService> {
    }

    public NotificationServiceBinder(Context context) {
        super(context, NotificationService.class);
    }

    @Override
    protected NotificationService serviceOf(IBinder binder) {
        return ((NotificationService.NotificationServiceInnerBinder) binder).getService();
    }

    /**
     * Snoozes the current alarm for snoozeMinutes, or dismisses it when that is 0.
     */
    public void acknowledgeCurrentNotification(final int snoozeMinutes) {
        // The service treats a negative value like 0, as an acknowledgement.
        call(new ServiceCallback() {
            public void run(NotificationService service) {
                service.acknowledgeCurrentNotification(snoozeMinutes);
            }
        });
    }

    public void pauseNotification() {
        call(new ServiceCallback() {
            public void run(NotificationService service) {
                service.pauseNotification();
            }
        });
    }

    public void resumeNotification() {
        call(new ServiceCallback() {
            public void run(NotificationService service) {
                service.resumeNotification();
            }
        });
    }
}
