package com.cylelix.earlybirdalarm.service;

import android.widget.TextView;

import com.cylelix.earlybirdalarm.Host;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.ui.activity.AlarmNotificationActivity;
import com.cylelix.earlybirdalarm.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AlarmEngineTest {

    @After
    public void tearDown() {
        Host.endProcess();
    }

    @Test
    public void newAlarmFromEditorIsPendingAndRings() {
        Host host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        main.findViewById(R.id.btn_new_alarm).performClick();
        main.findViewById(R.id.btn_setting_ok).performClick();
        host.idle();
        assertEquals(1, host.clock.pendingAlarmTimes().length);
        AlarmTime time = host.clock.pendingAlarmTimes()[0];
        assertEquals(time.calendar().getTimeInMillis(), host.nextRingAlarm().triggerAtTime);

        host.fireNextAlarm();
        assertEquals(1, host.notifier.firingAlarmCount());
        AlarmNotificationActivity screen = host.open(AlarmNotificationActivity.class);
        assertNotNull(screen);
        assertEquals(time.toString(), ((TextView) screen.findViewById(R.id.tv_alarm_time)).getText().toString());
    }
}
