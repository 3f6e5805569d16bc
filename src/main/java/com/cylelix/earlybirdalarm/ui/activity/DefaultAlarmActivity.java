/*
 * Edits the defaults used for new alarms: ring tone, volume, snooze term, dismiss method with its
 * barcode or speech category, and the sound, vibration, weather and schedule switches. onCreate
 * reads every value from the default SharedPreferences and fills the views. The click handler
 * opens choice dialogs built on first use, the media picker or the barcode scanner, and each pick
 * updates a field, its label and the shared editor. Picks are only staged in that editor, which
 * the OK button commits along with the checkbox states, so Cancel or Back leaves them unwritten.
 * onResume reloads the speech categories and drops the speech dialog so it is rebuilt from them.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.ui.dialog.MediaPickerDialog;
import com.cylelix.earlybirdalarm.util.AlarmUtil;

import java.util.List;

public class DefaultAlarmActivity extends BaseActivity {

    private Resources resources;

    private SeekBar sb_volume;
    private CheckBox cb_sound, cb_vibration, cb_fadein,
            cb_weather, cb_schedule;
    private TextView tv_set_sound, tv_set_snooze_term,
            tv_volume, tv_dismiss_barcode, tv_dismiss_speech,
            tv_dismiss_method;

    /**
     * Parallel arrays loaded from resources: the label at index i of a types array belongs to the
     * stored value at index i of the matching values array.
     */
    private String[] snoozeTermTypes;
    private String[] snoozeTermValues;
    private String[] dismissTypes;
    private String[] dismissValues;

    /**
     * Stored dismiss method code; it is matched against dismissValues to find both its label and
     * its dialog position.
     */
    private String dismissValue;
    /**
     * Selected speech category. It defaults to the first category the DAO returns for the
     * language, or to the empty string when that list is empty.
     */
    private String speechValue;
    private String barcodeName;
    private String selectedName = "Default";
    /**
     * Snooze term in minutes; 0 means no snooze and is shown with the R.string.none label instead
     * of a minute count.
     */
    private int snoozeTermValue;
    private String[] categoriesDB;
    private String[] speechDBCategories;

    /**
     * Starts as AlarmUtil's default alarm sound and is replaced by the stored URI in onCreate or
     * by a media pick.
     */
    private Uri selectedUri = AlarmUtil.getDefaultAlarmUri();

    private SharedPreferences pref;
    /**
     * One editor is shared by every listener, so all picks accumulate here until the OK button
     * calls commit.
     */
    private SharedPreferences.Editor editor;

    private MediaPickerDialog mediaPickerDialog;
    private AlertDialog snoozeDialog;
    private AlertDialog dismissDialog;
    private AlertDialog speechDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.setup_default_alarm_item);
        resources = getResources();
        snoozeTermTypes = resources.getStringArray(R.array.snooze_term_types);
        snoozeTermValues = resources.getStringArray(R.array.snooze_term_values);
        dismissTypes = resources.getStringArray(R.array.dismiss_method_types);
        dismissValues = resources.getStringArray(R.array.dismiss_method_values);

        // TextView
        tv_set_sound = (TextView) findViewById(R.id.tv_set_sound);
        tv_set_snooze_term = (TextView) findViewById(R.id.tv_set_snooze_term);
        tv_volume = (TextView) findViewById(R.id.tv_volume);
        tv_dismiss_method = (TextView) findViewById(R.id.tv_dismiss_method);
        tv_dismiss_barcode = (TextView) findViewById(R.id.tv_dismiss_barcode);
        tv_dismiss_speech = (TextView) findViewById(R.id.tv_dismiss_speech);

        // CheckBox
        cb_sound = (CheckBox) findViewById(R.id.cb_sound);
        cb_vibration = (CheckBox) findViewById(R.id.cb_vibration);
        cb_fadein = (CheckBox) findViewById(R.id.cb_fadein);
        cb_weather = (CheckBox) findViewById(R.id.cb_weather);
        cb_schedule = (CheckBox) findViewById(R.id.cb_schedule);

        // Volume SeekBar
        sb_volume = (SeekBar) findViewById(R.id.sb_volume);

		/*
		 * Restore preferences and set up views
		 */
        pref = PreferenceManager.getDefaultSharedPreferences(DefaultAlarmActivity.this);
        editor = pref.edit();

        // Volume falls back to 70 when nothing is stored. The listener is attached after
        // setProgress, so it does not fire for the restored value, and the label is set explicitly
        // further down.
        sb_volume.setProgress(pref.getInt("KEY_VOLUME", 70));
        sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_volume.setText(Integer.toString(progress));
                editor.putInt("KEY_VOLUME", progress);
            }
        });

        // The current default URI string serves as the fallback, so an unset preference keeps
        // AlarmUtil's default sound.
        selectedUri = Uri.parse(pref.getString("KEY_DEFAULT_RING_URI", selectedUri.toString()));
        selectedName = pref.getString("KEY_DEFAULT_RING_NAME", selectedName);

        Boolean soundValue = pref.getBoolean("KEY_DEFAULT_CHK_SOUND", true);
        Boolean vibrationValue = pref.getBoolean("KEY_DEFAULT_CHK_VIBRATION", true);
        snoozeTermValue = pref.getInt("KEY_DEFAULT_SNOOZE_TERM",
                5);
        Boolean fadeinValue = pref.getBoolean("KEY_DEFAULT_CHK_FADEIN", true);
        int volumeValue = pref.getInt("KEY_VOLUME", 70);

        dismissValue = pref.getString("KEY_DEFAULT_DISMISS_METHOD",
                "Default");
        barcodeName = pref.getString("KEY_DEFAULT_BARCODE_NAME", "None");
        String category = "";
        // The first category for the language becomes the speech fallback; with no categories the
        // fallback stays the empty string.
        List<String> categories = sentenceDao.getCategoriesByLanguage();
        if (categories.size() > 0) {
            category = categories.get(0);
        }
        speechValue = pref.getString("KEY_DEFAULT_SPEECH", category);

        Boolean weatherValue = pref.getBoolean("KEY_DEFAULT_WEATHER", true);
        Boolean scheduleValue = pref.getBoolean("KEY_DEFAULT_SCHEDULE", true);

        String snoozeTermType = "";
        for (int j = 0; j < snoozeTermValues.length; j++) {
            if (snoozeTermValues[j].equals(Integer.toString(snoozeTermValue))) {
                snoozeTermType = snoozeTermTypes[j];
                break;
            }
        }
        String dismissType = "";
        // Translates the stored dismiss code into its display label; if no code matches, the label
        // stays empty.
        for (int k = 0; k < dismissValues.length; k++) {
            if (dismissValues[k].equals(dismissValue)) {
                dismissType = dismissTypes[k];
                break;
            }
        }
        // The stored "None" marker is swapped for the localized none string, for display only.
        if (barcodeName.equals("None")) barcodeName = getString(R.string.none);

        // The label is built from the number itself: stored 5 formats R.string.minute with 5,
        // while 0 shows the none string.
        if (snoozeTermValue == 0) {
            snoozeTermType = getString(R.string.none);
        } else {
            snoozeTermType = String.format(getString(R.string.minute), snoozeTermValue);
        }

        tv_dismiss_speech.setText(speechValue);
        tv_dismiss_barcode.setText(barcodeName);
        tv_dismiss_method.setText(dismissType);
        tv_set_sound.setText(selectedName);
        cb_sound.setChecked(soundValue);
        cb_vibration.setChecked(vibrationValue);
        tv_set_snooze_term.setText(snoozeTermType);
        cb_fadein.setChecked(fadeinValue);
        tv_volume.setText(Integer.toString(volumeValue));
        cb_weather.setChecked(weatherValue);
        cb_schedule.setChecked(scheduleValue);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads every category, not only the language's, so the speech dialog can offer all of
        // them.
        List<String> categories = sentenceDao.getAllCategories();
        speechDBCategories = new String[categories.size()];
        categories.toArray(speechDBCategories);

        // Forces createSpeechDialog to run again on the next click, because a built dialog keeps
        // the item array it was created with.
        speechDialog = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade animation on every exit path, since Back, Cancel and OK all end in
        // finish.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // ===========================================================
    // UI
    // ===========================================================
    private void createMediaPickerDialog() {
        mediaPickerDialog = new MediaPickerDialog(DefaultAlarmActivity.this);
        mediaPickerDialog.setPickListener(new MediaPickerDialog.OnMediaPickListener() {
            @Override
            public void onMediaPick(String ringName, Uri mediaUri) {
                // An empty name from the picker is replaced by the unknown-name string before it
                // is shown and staged.
                if (ringName.length() == 0) {
                    ringName = getString(R.string.unknown_name);
                }
                selectedUri = mediaUri;
                selectedName = ringName;
                tv_set_sound.setText(ringName);
                editor.putString("KEY_DEFAULT_RING_URI", selectedUri.toString());
                editor.putString("KEY_DEFAULT_RING_NAME", selectedName);
            }
        });

    }

    private void createSnoozeDialog(int snoozeSelectedIndex) {
        AlertDialog.Builder snoozeBuilder = new AlertDialog.Builder(DefaultAlarmActivity.this);
        snoozeBuilder.setTitle(R.string.snooze_minutes);
        // The preselected index only applies when the dialog is first built; later shows reset the
        // check through setItemChecked in onClick.
        snoozeBuilder.setSingleChoiceItems(snoozeTermTypes, snoozeSelectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Example: picking an item whose value is "10" stores 10 and shows
                        // R.string.minute formatted with 10; a value of "0" shows the item's own
                        // label instead.
                        snoozeTermValue = Integer.parseInt(snoozeTermValues[item]);
                        if (snoozeTermValue == 0) {
                            tv_set_snooze_term.setText(snoozeTermTypes[item]);
                        } else {
                            tv_set_snooze_term.setText(String.format(
                                    getString(R.string.minute), snoozeTermValue));
                        }
                        editor.putInt("KEY_DEFAULT_SNOOZE_TERM",
                                snoozeTermValue);
                        dialog.dismiss();
                    }
                });
        snoozeDialog = snoozeBuilder.create();
    }

    private void createDismissDialog(int selectedIndex) {
        AlertDialog.Builder dismissBuilder = new AlertDialog.Builder(this);
        dismissBuilder.setTitle(R.string.dismiss_method);
        // Items come from the same resource array as dismissTypes, so the clicked position also
        // indexes dismissValues.
        dismissBuilder.setSingleChoiceItems(R.array.dismiss_method_types,
                selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissValue = dismissValues[which];
                        tv_dismiss_method.setText(dismissTypes[which]);
                        editor.putString(
                                "KEY_DEFAULT_DISMISS_METHOD",
                                dismissValue);
                        dialog.dismiss();
                    }
                });
        dismissDialog = dismissBuilder.create();

    }

    private void createSpeechDialog(int selectedIndex) {
        AlertDialog.Builder speechBuilder = new AlertDialog.Builder(this);
        speechBuilder.setTitle(R.string.speech);
        speechBuilder.setSingleChoiceItems(speechDBCategories,
                selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the array captured when the dialog was built; because onResume
                        // nulls the dialog, this array and the shown items stay in step.
                        speechValue = speechDBCategories[which];
                        tv_dismiss_speech.setText(speechDBCategories[which]);
                        editor.putString(
                                "KEY_DEFAULT_SPEECH",
                                speechDBCategories[which]);
                        dialog.dismiss();

                    }
                });
        speechDialog = speechBuilder.create();

    }

    // ===========================================================
    // Listener
    // ===========================================================
    public void onClick(View v) {
        // Dispatches on the clicked view's id. selectedIndex is reused by the three choice dialogs
        // to hold the position of the stored value.
        int selectedIndex = 0;
        switch (v.getId()) {
            case R.id.btn_setting_ok:
			/*
			 * Can't do next step without ringtone and vibration
			 */
                if (!cb_sound.isChecked() && !cb_vibration.isChecked()) {
                    Toast.makeText(DefaultAlarmActivity.this,
                            R.string.choice_sound_vibration, Toast.LENGTH_SHORT)
                            .show();
                    break;
                } else {
                    // Stores data to file
                    editor.putBoolean("KEY_DEFAULT_CHK_SOUND", cb_sound.isChecked());
                    editor.putBoolean("KEY_DEFAULT_CHK_VIBRATION",
                            cb_vibration.isChecked());
                    editor.putBoolean("KEY_DEFAULT_CHK_FADEIN", cb_fadein.isChecked());
                    editor.putBoolean("KEY_DEFAULT_WEATHER", cb_weather.isChecked());
                    editor.putBoolean("KEY_DEFAULT_SCHEDULE", cb_schedule.isChecked());
                    // Writes the checkbox states together with every value staged earlier by the
                    // seek bar, the pickers, the dialogs and the barcode result.
                    editor.commit();
                    finishActivity();
                }
                break;
            case R.id.btn_setting_cancel:
                finishActivity();
                break;

            case R.id.vg_send_email:
                String mailto = "mailto:feedback@mail.example";
                Uri uri = Uri.parse(mailto);
                // ACTION_SENDTO with a mailto URI targets mail apps; the subject is prefixed with
                // the app name in brackets.
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_SUBJECT,
                        "[" + getString(R.string.app_name) + "] ");
                startActivity(it);
                break;
            case R.id.ll_ring:
                // The picker is built once and reused; the current name is passed before each show
                // so the picker can mark the selection.
                if (mediaPickerDialog == null) {
                    createMediaPickerDialog();
                }
                mediaPickerDialog.setSelectedName(selectedName);
                mediaPickerDialog.show();
                break;
            case R.id.ll_snooze_term:
                selectedIndex = 0;
                /*
                 * Search list array for stored value
				 */
                for (selectedIndex = 0; selectedIndex < snoozeTermTypes.length; selectedIndex++) {
                    if (snoozeTermValue == Integer.parseInt(snoozeTermValues[selectedIndex])) {
                        break;
                    }
                }
                if (snoozeDialog == null) createSnoozeDialog(selectedIndex);
                // Re-checks the current value on every show, because the dialog's initial index
                // was fixed when it was created.
                snoozeDialog.getListView().setItemChecked(selectedIndex, true);
                snoozeDialog.show();
                break;

            case R.id.rb_dismiss_method:
                selectedIndex = 0;
                for (selectedIndex = 0; selectedIndex < dismissTypes.length; selectedIndex++) {
                    if (dismissValue.equals(dismissValues[selectedIndex])) {
                        break;
                    }
                }
                if (dismissDialog == null) createDismissDialog(selectedIndex);
                dismissDialog.getListView().setItemChecked(selectedIndex, true);
                dismissDialog.show();
                break;

            case R.id.rb_dismiss_barcode:
                Intent intent = new Intent(DefaultAlarmActivity.this, CaptureActivity.class);
                // Tells the scanner it was opened from settings by passing the ordinal of
                // Source.SETTING; the result returns in onActivityResult under
                // R.id.req_code_barcode.
                intent.putExtra("INTENT_SOURCE", CaptureActivity.Source.SETTING.ordinal());
                startActivityForResult(intent, R.id.req_code_barcode);
                break;


            case R.id.rb_dismiss_speech:
                selectedIndex = 0;
                // Matches the stored category against the list loaded in onResume.
                for (selectedIndex = 0; selectedIndex < speechDBCategories.length; selectedIndex++) {
                    if (speechValue.equals(speechDBCategories[selectedIndex])) {
                        break;
                    }
                }
                if (speechDialog == null) createSpeechDialog(selectedIndex);
                speechDialog.getListView().setItemChecked(selectedIndex, true);

                speechDialog.show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful barcode result is handled. A blank label becomes the no-name string,
        // while a blank value shows a canceled toast and stages nothing.
        String barcodeLabel = "";
        String barcodeValue = "";
        switch (requestCode) {
            case R.id.req_code_barcode:
                if (resultCode == RESULT_OK) {
                    barcodeLabel = data.getStringExtra("INTENT_BARCODE_NAME");
                    barcodeValue = data.getStringExtra("INTENT_BARCODE_VALUE");
                    if (barcodeLabel.trim().equals("")) {
                        barcodeLabel = getString(R.string.noname);
                    }
                    if (barcodeValue.trim().equals("")) {
                        Toast.makeText(this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                    } else {
                        // Both name and value are staged but only the label is shown; they reach
                        // storage when OK commits.
                        editor.putString("KEY_DEFAULT_BARCODE_NAME", barcodeLabel);
                        editor.putString("KEY_DEFAULT_BARCODE_VALUE", barcodeValue);
                        tv_dismiss_barcode.setText(barcodeLabel);
                    }
                }
                break;
        }
        // Every request code is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
