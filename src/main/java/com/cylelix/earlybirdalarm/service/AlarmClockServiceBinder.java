package com.cylelix.earlybirdalarm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.LinkedList;

/**
 * Binds to AlarmClockService. Calls made before the connection arrives wait for it and run in
 * order once it does.
 */
public class AlarmClockServiceBinder {
    private final Context context;
    private AlarmClockService clock;
    private boolean bound = false;
    private final LinkedList<ServiceCallback> callbacks = new LinkedList<>();

    private interface ServiceCallback {
        void run(AlarmClockService service);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            clock = ((AlarmClockService.AlarmClockServiceInnerBinder) binder).getService();
            while (!callbacks.isEmpty()) {
                callbacks.removeFirst().run(clock);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clock = null;
        }
    };

    public AlarmClockServiceBinder(Context context) {
        this.context = context;
    }

    public void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, AlarmClockService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        clock = null;
        callbacks.clear();
    }

    /**
     * The bound service, or null while not connected.
     */
    public AlarmClockService clock() {
        return clock;
    }

    private void call(ServiceCallback callback) {
        if (clock != null) {
            callback.run(clock);
        } else {
            callbacks.add(callback);
        }
    }

    public void scheduleAlarm(final long id) {
        call(new ServiceCallback() {
            public void run(AlarmClockService service) {
                service.scheduleAlarm(id);
            }
        });
    }

    public void unscheduleAlarmIfNotSnoozing(final long id) {
        call(new ServiceCallback() {
            public void run(AlarmClockService service) {
                service.dismissAlarmIfNotSnoozing(id);
            }
        });
    }

    public void deleteAlarm(final long id) {
        call(new ServiceCallback() {
            public void run(AlarmClockService service) {
                service.deleteAlarm(id);
            }
        });
    }

    public void reloadFlagNotificationIcon() {
        call(new ServiceCallback() {
            public void run(AlarmClockService service) {
                service.reloadFlagNotificationIcon();
            }
        });
    }

    public void acknowledgeAlarm(final long id) {
        call(new ServiceCallback() {
            public void run(AlarmClockService service) {
                service.acknowledgeAlarm(id);
            }
        });
    }

    public void snoozeAlarmFor(final long id, final int minutes) {
        call(new ServiceCallback() {
            public void run(AlarmClockService service) {
                service.snoozeAlarmFor(id, minutes);
            }
        });
    }

    public boolean isSnoozing(long id) throws RemoteException {
        if (clock == null) {
            throw new RemoteException("AlarmClockService is not connected");
        }
        return clock.isSnoozing(id);
    }
}
