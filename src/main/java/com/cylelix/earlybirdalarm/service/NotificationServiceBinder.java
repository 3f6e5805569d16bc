package com.cylelix.earlybirdalarm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;

/**
 * Binds to NotificationService; callbacks given to call() run once the connection is there.
 */
public class NotificationServiceBinder {
    private final Context context;
    private NotificationService service;
    private boolean bound = false;
    private final LinkedList<ServiceCallback> callbacks = new LinkedList<>();

    public interface ServiceCallback {
        void run(NotificationService service);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((NotificationService.NotificationServiceInnerBinder) binder).getService();
            while (service != null && !callbacks.isEmpty()) {
                callbacks.removeFirst().run(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public NotificationServiceBinder(Context context) {
        this.context = context;
    }

    public void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, NotificationService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
        callbacks.clear();
    }

    public void call(ServiceCallback callback) {
        if (service != null) {
            callback.run(service);
        } else {
            callbacks.add(callback);
        }
    }

    /**
     * Snoozes the current alarm for snoozeMinutes, or dismisses it when that is 0.
     */
    public void acknowledgeCurrentNotification(final int snoozeMinutes) {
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
