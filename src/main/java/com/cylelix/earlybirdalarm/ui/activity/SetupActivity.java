/*
 * Three checkboxes mirror boolean preferences: onCreate loads each one with its default, and
 * onClick writes the new state back at once. Two rows open the default-alarm and speech-sentence
 * screens. A fresh version check starts every time the screen is created. Back returns to
 * MainActivity explicitly, and entering and leaving both use a fade.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.common.contract.PreferenceKey;
import com.cylelix.earlybirdalarm.play.analytics.TrackerManager;
import com.cylelix.earlybirdalarm.util.NewVersionCheckTask;
import com.cylelix.earlybirdalarm.util.Utils;

/**
 * App settings: location access for the weather, vacation mode and the status-bar icon, each
 * saved to the default preferences as soon as it is checked; entries to the default alarm settings
 * and the speech sentences; the app's version and the new-version check.
 */
public class SetupActivity extends Activity implements View.OnClickListener {

    private SharedPreferences pref;
    private CheckBox cb_access_location;
    private CheckBox cb_vacation_mode;
    private CheckBox cb_notification_icon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so the fade replaces the default opening animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_setup);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        cb_access_location = (CheckBox) findViewById(R.id.cb_access_location);
        cb_vacation_mode = (CheckBox) findViewById(R.id.cb_vacation_mode);
        cb_notification_icon = (CheckBox) findViewById(R.id.cb_notification_icon);

        // Same defaults as the readers: ClockActivity, AlarmClockService and MainActivity.
        cb_access_location.setChecked(pref.getBoolean(PreferenceKey.KEY_ACCESS_LOCATION, false));
        cb_vacation_mode.setChecked(pref.getBoolean(PreferenceKey.KEY_CHK_VACATION_MODE, false));
        // The notification icon is the only setting on by default, so the box is checked before
        // the user has ever saved it.
        cb_notification_icon.setChecked(pref.getBoolean(PreferenceKey.KEY_DEFAULT_CHK_NOTIFICATION_ICON, true));

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText(getString(R.string.version, Utils.getVersionString(this)));

        // An AsyncTask instance can run only once, so each creation of this screen builds a new
        // one.
        new NewVersionCheckTask(this).execute();
        TrackerManager.screen(TrackerManager.getScreenName(this));
    }

    @Override
    public void onClick(View view) {
        // No click listener is set in this class, so these ids must be wired to onClick elsewhere;
        // any other id is ignored.
        switch (view.getId()) {
            case R.id.cb_access_location:
                // The checkbox has already toggled by the time onClick runs, so isChecked gives
                // the new state that is saved.
                pref.edit().putBoolean(PreferenceKey.KEY_ACCESS_LOCATION, cb_access_location.isChecked()).commit();
                break;
            case R.id.cb_vacation_mode:
                pref.edit().putBoolean(PreferenceKey.KEY_CHK_VACATION_MODE, cb_vacation_mode.isChecked()).commit();
                break;
            case R.id.cb_notification_icon:
                // commit writes before it returns, so a screen opened right after reads the new
                // value.
                pref.edit().putBoolean(PreferenceKey.KEY_DEFAULT_CHK_NOTIFICATION_ICON,
                        cb_notification_icon.isChecked()).commit();
                break;
            case R.id.vg_default_alarm:
                startActivity(new Intent(this, DefaultAlarmActivity.class));
                break;
            case R.id.vg_manage_speech:
                startActivity(new Intent(this, ManageSpeechDBActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * MainActivity finished itself when it opened this screen, so Back starts it again.
     */
    @Override
    public void onBackPressed() {
        // Starting MainActivity before finishing keeps Back from leaving the app with no screen
        // open.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish gives every way out the fade, not only Back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
