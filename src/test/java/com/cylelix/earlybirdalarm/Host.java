package com.cylelix.earlybirdalarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.cylelix.earlybirdalarm.service.AlarmClockService;
import com.cylelix.earlybirdalarm.service.NotificationService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowViewGroup;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves to a test: it runs the app's own services for
 * bindService and startService, fires AlarmManager alarms and opens the activities the app
 * starts.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AlarmClockService clock;
    public final NotificationService notifier;
    private int startId = 0;

    /**
     * Robolectric's own TabHost shadow finds the TabWidget only in an activity and fakes the tab
     * views; a test that opens the tone picker gives these empty shadows (@Config) so that the
     * framework's TabHost runs, as on a device.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    public Host() {
        clock = register(AlarmClockService.class);
        notifier = register(NotificationService.class);
        idle();
    }

    /**
     * ORMLite keeps one open helper per process; a test's process ends with the test.
     */
    public static void endProcess() {
        OpenHelperManager.setHelper(null);
    }

    private <T extends Service> T register(Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper and hands started services their intents until nothing is left.
     */
    public void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null) {
                String cls = started.getComponent().getClassName();
                Service service = cls.equals(AlarmClockService.class.getName()) ? clock : notifier;
                service.onStartCommand(started, 0, ++startId);
            }
        } while (started != null);
    }

    public ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The earliest AlarmManager alarm that starts NotificationService, or null.
     */
    public ShadowAlarmManager.ScheduledAlarm nextRingAlarm() {
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isService()
                    && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                next = alarm;
            }
        }
        return next;
    }

    /**
     * Fires the earliest ring alarm, as AlarmManager does when its time comes.
     */
    public void fireNextAlarm() {
        alarmManager().fireAlarm(nextRingAlarm());
        idle();
    }

    /**
     * Opens the latest activity of this class that the app started, as Android would.
     */
    public <T extends Activity> T open(Class<T> cls) {
        Intent intent;
        Intent found = null;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                found = intent;
            }
        }
        T activity = Robolectric.buildActivity(cls, found).setup().get();
        idle();
        return activity;
    }
}
