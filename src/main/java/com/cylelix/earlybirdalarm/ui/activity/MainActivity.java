/*
 * Drives the alarm list screen and its slide-up editor. A vertical cover flow shows every stored
 * alarm, and opening an item, or pressing the new-alarm button, loads that alarm into alarmInfo
 * and fills the drawer's wheels, checkboxes and labels through initAlarmItem. Dialogs and activity
 * results edit alarmInfo in place. The OK button folds the widget state back into it, validates it
 * and hands it to writeAlarm, which stores it through the DAOs and asks the alarm service to
 * schedule it. The list in data is reread from the database by coverImageRefresh on resume, on
 * drawer close and after each change, and an open drawer's edit survives recreation through
 * onSaveInstanceState and the restore branch of onCreate.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.ad.AdHelper;
import com.cylelix.earlybirdalarm.common.contract.Week;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.play.analytics.TrackerManager;
import com.cylelix.earlybirdalarm.service.AlarmClockService;
import com.cylelix.earlybirdalarm.service.AlarmClockServiceBinder;
import com.cylelix.earlybirdalarm.service.NotificationService;
import com.cylelix.earlybirdalarm.service.NotificationServiceBinder;
import com.cylelix.earlybirdalarm.ui.adapter.AlarmItemAdapter;
import com.cylelix.earlybirdalarm.ui.dialog.BgImageDialog;
import com.cylelix.earlybirdalarm.ui.dialog.CalendarDialog;
import com.cylelix.earlybirdalarm.ui.dialog.MediaPickerDialog;
import com.cylelix.earlybirdalarm.ui.widget.VerticalFlow;
import com.cylelix.earlybirdalarm.util.AlarmUtil;
import com.cylelix.earlybirdalarm.util.BitmapUtils;
import com.cylelix.earlybirdalarm.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Implements View.OnClickListener so that one onClick switch on the view id serves every button
 * and row of the screen.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Cover flow of alarm items, whose first and last items are dummies, so the alarm at list
     * index i sits at position i + 1.
     */
    private VerticalFlow coverFlow;

    /**
     * Drawer holding the alarm editor; whether it is open decides what Back does and whether
     * onSaveInstanceState saves an edit.
     */
    private SlidingDrawer slider;

    private TextView tv_name;

    private TextView tv_time_am_pm;

    private TextView tv_time_hour;

    private TextView tv_time_minute;

    private TextView tv_time_repeat;

    private RadioButton rb_once;

    private RadioButton rb_weekly;

    private RadioButton rb_calendar;

    private CheckBox cb_sound;

    private CheckBox cb_vibration;

    private TextView tv_set_snooze_term;

    private TextView tv_set_sound;

    private TextView tv_volume;

    private SeekBar sb_volume;

    private CheckBox cb_fadein;

    private TextView tv_dismiss_method;

    private TextView tv_dismiss_barcode;

    private TextView tv_dismiss_speech;

    /**
     * Time wheels: hours holds 1..12 at indexes 0..11, mins holds 0..59 at their own indexes, and
     * ampm holds AM at 0 and PM at 1.
     */
    private WheelView ampm;

    private WheelView hours;

    private WheelView mins;

    private AlertDialog snoozeCountDialog;

    private AlertDialog snoozeTermDialog;

    private CheckBox cb_weather;

    private CheckBox cb_schedule;

    private CalendarDialog calendarDialog;

    private MediaPickerDialog mediaPickerDialog;

    /**
     * Alarms shown in the cover flow, reloaded from the database by coverImageRefresh;
     * moveToAlarmItem and the remove handler read it, so it must be refreshed after a write before
     * they run.
     */
    List<AlarmInfo> data;

    private AlarmItemAdapter alarmItemAdapter;

    /**
     * The alarm being edited in the drawer; every dialog listener and onActivityResult reads this
     * field when it fires, so they act on whichever alarm was opened last.
     */
    private AlarmInfo alarmInfo;

    private Vibrator vibrator;

    private EditText et_alarm_name;

    private AlertDialog nameDialog;

    /**
     * Working copy of the calendar days for the open alarm; calendar dialog edits land here and
     * reach the alarm only when OK or state saving builds a new AlarmTime from it.
     */
    private ArrayList<Long> selectedDays;

    /**
     * Parallel arrays matched by index: dismissTypes holds the labels shown to the user and
     * dismissValues the strings stored on the alarm.
     */
    private String[] dismissTypes;

    private String[] dismissValues;

    private String[] speechDBCategories;

    private String[] snoozeCountTypes;

    private String[] snoozeCountValues;

    /**
     * Parallel snooze-term arrays; each entry of snoozeTermValues is parsed as whole minutes, and
     * a value of 0 is shown by its own label instead of a minute count.
     */
    private String[] snoozeTermTypes;

    private String[] snoozeTermValues;

    private int snoozeCountValue;

    /**
     * Minutes chosen last in the snooze-term dialog; the alarm itself receives the value through
     * setSnoozeMinutes.
     */
    private int snoozeTermValue;

    private AlertDialog dismissDialog;

    private AlertDialog speechDialog;

    private ViewGroup vg_row_barcode;

    private ViewGroup vg_row_speech;

    private CheckBox cb_bg_image_stretch;

    private ImageView iv_bg_image;

    private BgImageDialog bgImageDialog;

    /**
     * Keys for the state saved while the drawer is open; the capture Uri and the alarm are read
     * back in onCreate.
     */
    private static final String KEY_SAVED_IS_EDITING = "KEY_SAVED_IS_EDITING";

    private static final String KEY_SAVED_CAPTURE_URI = "KEY_SAVED_CAPTURE_URI";

    private static final String KEY_SAVED_ALARM_INFO = "KEY_SAVED_ALARM_INFO";

    /**
     * File Uri the camera was asked to write to; it is kept across recreation so the take-photo
     * result can still find the picture.
     */
    private Uri mImageCaptureUri;

    private AlertDialog dowDialog;

    private Resources resources;

    /**
     * Binders to the alarm and notification services; service is bound from onResume to onPause,
     * notifyService only for the firing-alarm check in onResume.
     */
    private AlarmClockServiceBinder service;

    private NotificationServiceBinder notifyService;

    /**
     * Created in onCreate on the main thread, so runnables posted from service callbacks run on
     * that thread.
     */
    private Handler handler;

    /**
     * Default tone and its label, written to preferences only on first run by initDefaultSettings.
     */
    private Uri selectedUri = AlarmUtil.getDefaultAlarmUri();

    private String selectedName = "Default";

    private AdHelper mAdHelper;

    /**
     * Loads the string arrays and speech categories, then builds the views in the order later
     * steps depend on: data before the cover flow adapter, and the drawer, wheels and labels
     * before any initAlarmItem call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        resources = getResources();
        dismissTypes = resources.getStringArray(R.array.dismiss_method_types);
        dismissValues = resources.getStringArray(R.array.dismiss_method_values);
        snoozeCountTypes = resources.getStringArray(R.array.snooze_count_types);
        snoozeCountValues = resources.getStringArray(R.array.snooze_count_values);
        snoozeTermTypes = resources.getStringArray(R.array.snooze_term_types);
        snoozeTermValues = resources.getStringArray(R.array.snooze_term_values);
        // Speech categories come from sentenceDao and are copied into an array because the
        // single-choice speech dialog takes a String[].
        List<String> categories = sentenceDao.getAllCategories();
        speechDBCategories = new String[categories.size()];
        categories.toArray(speechDBCategories);

        initCursor();
        initVerticalFlow();
        initSlidingDrawer();
        initWheels();
        initSetupView();
        initDefaultSettings();

        handler = new Handler();
        // The binders are only created here; binding happens in onResume.
        service = new AlarmClockServiceBinder(getApplicationContext());
        notifyService = new NotificationServiceBinder(getApplicationContext());
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Restore path: when an alarm was saved mid-edit, the editor is refilled from it and the
        // drawer reopened, and the large scroll offset moves the editor as far down as ScrollView
        // lets it.
        if (savedInstanceState != null) {
            String captureUri = savedInstanceState.getString(KEY_SAVED_CAPTURE_URI);
            if (captureUri != null)
                mImageCaptureUri = Uri.parse(captureUri);
            alarmInfo = savedInstanceState.getParcelable(KEY_SAVED_ALARM_INFO);
            if (alarmInfo != null) {
                final ScrollView sv = (ScrollView)slider.getContent().findViewById(R.id.sv_container);
                initAlarmItem(alarmInfo);
                slider.animateOpen();
                sv.scrollTo(0, 10000);
            }
        }
        // The ad helper follows the activity lifecycle below, where each use is guarded against
        // null.
        mAdHelper = AdHelper.newInstance(this);
        TrackerManager.screen(TrackerManager.getScreenName(this));
    }

    /**
     * Init default settings
     */
    private void initDefaultSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Defaults are written once: KEY_IS_FIRST reads true when absent and is set false in the
        // same commit, so later launches skip this block.
        boolean isFirst = pref.getBoolean("KEY_IS_FIRST", true);
        if (isFirst) {
            editor.putInt("KEY_VOLUME", 70);
            editor.putInt("KEY_DEFAULT_SNOOZE_TERM", 5);
            editor.putBoolean("KEY_DEFAULT_CHK_SOUND", true);
            editor.putBoolean("KEY_DEFAULT_CHK_VIBRATION", true);
            editor.putString("KEY_DEFAULT_DISMISS_METHOD", "Default");
            editor.putBoolean("KEY_DEFAULT_CHK_FADEIN", true);
            editor.putBoolean("KEY_DEFAULT_CHK_DOCK", false);
            editor.putBoolean("KEY_DEFAULT_CHK_NOTIFICATION_ICON", true);
            editor.putBoolean("KEY_DEFAULT_WEATHER", true);
            editor.putBoolean("KEY_DEFAULT_SCHEDULE", true);
            // The default ring Uri and name come from the field initializers, which have already
            // run when onCreate calls this method.
            editor.putString("KEY_DEFAULT_RING_URI", selectedUri.toString());
            editor.putString("KEY_DEFAULT_RING_NAME", selectedName);
            editor.putBoolean("KEY_IS_FIRST", false);
            editor.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume see the next-alarm extra of an intent
        // delivered to the running activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alarm service stays bound while the screen is in front and is unbound in onPause.
        service.bind();
        service.reloadFlagNotificationIcon();
        coverImageRefresh();
        notifyService.bind();
        // Asks the notification service how many alarms are firing; if any are, the notification
        // activity is started in a new task over this screen.
        notifyService.call(new NotificationServiceBinder.ServiceCallback() {
            public void run(NotificationService service) {
                final int count = service.firingAlarmCount();
                // The unbind is posted to the handler so it runs on the main thread after this
                // callback returns, not inside it.
                handler.post(new Runnable() {
                    public void run() {
                        notifyService.unbind();
                    }
                });
                if (count > 0) {
                    Intent notifyActivity = new Intent(getApplicationContext(),
                            AlarmNotificationActivity.class);
                    notifyActivity.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notifyActivity);
                }
            }
        });
        // A next-alarm id from the alarm service centers that alarm once; removing the extra keeps
        // later resumes from jumping back to it.
        Intent intent = getIntent();
        long nextAlarmId = intent.getLongExtra(AlarmClockService.KEY_NEXT_ALARM_ID, -1);
        if (nextAlarmId != -1) {
            moveToAlarmItem(nextAlarmId);
            intent.removeExtra(AlarmClockService.KEY_NEXT_ALARM_ID);
        }

        if (mAdHelper != null) {
            mAdHelper.resume();
        }
    }

    @Override
    protected void onPause() {
        if (mAdHelper != null) {
            mAdHelper.pause();
        }

        super.onPause();

        // A failing unbind is logged rather than thrown, so pausing goes on.
        try {
            service.unbind();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdHelper != null) {
            mAdHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an open editor is saved; the current wheel and checkbox state is folded into
        // alarmInfo the same way the OK button does, so recreation restores the unsaved edit.
        boolean isEditing = slider.isOpened();
        if (isEditing) {
            outState.putBoolean(KEY_SAVED_IS_EDITING, true);
            if (mImageCaptureUri != null)
                outState.putString(KEY_SAVED_CAPTURE_URI, mImageCaptureUri.toString());
            AlarmTime time = alarmInfo.getTime();
            // 12-hour to 24-hour conversion: index 11 gives 12, PM adds 12 except at 12, and AM
            // turns 12 into 0. Example: index 2 with PM gives 3 + 12 = 15, and index 11 with AM
            // gives 0.
            int hourOfDay = hours.getCurrentItem() + 1;
            int minute = mins.getCurrentItem();
            int second = 0;
            if (ampm.getCurrentItem() == 1 && hourOfDay != 12) {
                hourOfDay += 12;
            } else if (ampm.getCurrentItem() == 0 && hourOfDay == 12) {
                hourOfDay -= 12;
            }

            // Repeat type and weekdays come from the alarm, and calendar days from the working
            // copy selectedDays.
            AlarmTime newAlarmTime = new AlarmTime(hourOfDay, minute, second,
                    time.getRepeatType(), time.getDaysOfWeek(), selectedDays);
            alarmInfo.setTime(newAlarmTime);
            alarmInfo.setVibrate(cb_vibration.isChecked());
            alarmInfo.setSound(cb_sound.isChecked());
            alarmInfo.setFadeIn(cb_fadein.isChecked());
            alarmInfo.setVolume(sb_volume.getProgress());
            alarmInfo.setWeather(cb_weather.isChecked());
            alarmInfo.setSchedule(cb_schedule.isChecked());
            alarmInfo.setBgImageStretch(cb_bg_image_stretch.isChecked());

            outState.putParcelable(KEY_SAVED_ALARM_INFO, alarmInfo);
        }
    }

    /**
     * Init scroll wheels
     */
    private void initWheels() {
        hours = (WheelView)findViewById(R.id.hour);
        // The hour wheel lists 1..12, so its index is always the hour minus one.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 1, 12);
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);

        mins = (WheelView)findViewById(R.id.mins);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

        ampm = (WheelView)findViewById(R.id.ampm);
        ArrayWheelAdapter<String> ampmAdapter = new ArrayWheelAdapter<String>(this, new String[] {
                "AM", "PM"
        });
        ampmAdapter.setItemResource(R.layout.wheel_text_item);
        ampmAdapter.setItemTextResource(R.id.text);
        ampm.setViewAdapter(ampmAdapter);

        // Moving the hour wheel between index 10 (11) and index 11 (12), in either direction,
        // crosses noon or midnight, so the AM/PM wheel flips: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
        hours.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if ((oldValue == 10 && newValue == 11) || (oldValue == 11 && newValue == 10)) {
                    ampm.setCurrentItem((ampm.getCurrentItem() + 1) % 2, true);
                }
                // The header labels mirror the wheels as they turn, with hours and minutes padded
                // to two digits.
                String strHour = String.format("%02d", hours.getCurrentItem() + 1);
                tv_time_hour.setText(strHour);
            }
        });

        mins.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String strMin = String.format("%02d", mins.getCurrentItem());
                tv_time_minute.setText(strMin);
            }
        });

        ampm.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String s = (ampm.getCurrentItem() == 0 ? getString(R.string.am)
                        : getString(R.string.pm));
                tv_time_am_pm.setText(s);
            }
        });
    }

    private void initCursor() {
        // Loads every alarm with its irregular days before the cover flow adapter is built from
        // data.
        data = alarmInfoDao.readAlarmInfo(irregularDayDao);
    }

    /**
     * Maps each repeat type to the once, weekly and calendar labels and radio buttons; any other
     * value leaves the view unchanged.
     */
    private void setAlarmRepeatTypeView(AlarmTime time) {
        switch (time.getRepeatType()) {
            case AlarmTime.REPEAT_ONCE:
                tv_time_repeat.setText(getString(R.string.once));
                rb_once.setChecked(true);
                break;
            case AlarmTime.REPEAT_WEEK:
                // A weekly alarm shows its chosen days as text built by its week object.
                String strWeek = time.getDaysOfWeek().toString(this);
                tv_time_repeat.setText(strWeek);
                rb_weekly.setChecked(true);
                break;
            case AlarmTime.REPEAT_IRREGULAR:
                tv_time_repeat.setText(getString(R.string.calendar));
                rb_calendar.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * create day of week dialog
     */
    private void createDowDialog() {
        AlertDialog.Builder dowBuilder = new AlertDialog.Builder(this);
        dowBuilder.setTitle(R.string.scheduled_days);
        dowBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK sets the repeat type from the days left checked: none checked falls back to
                // once, anything else is weekly.
                if (alarmInfo.getTime().getDaysOfWeek().equals(Week.NO_REPEATS)) {
                    alarmInfo.getTime().setRepeatType(AlarmTime.REPEAT_ONCE);
                } else {
                    alarmInfo.getTime().setRepeatType(AlarmTime.REPEAT_WEEK);
                }
                setAlarmRepeatTypeView(alarmInfo.getTime());
                dialog.dismiss();
            }
        });

        // Cancel only redraws the repeat view; each toggle made while the dialog was open has
        // already changed the alarm's week.
        dowBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                setAlarmRepeatTypeView(alarmInfo.getTime());
            }
        });

        // The dialog is built once with the current alarm's day names and mask; rb_weekly
        // reapplies the checks each time it opens, and the toggle listener reads alarmInfo at
        // click time, so each toggle edits the alarm open at that moment.
        dowBuilder.setMultiChoiceItems(alarmInfo.getTime().getDaysOfWeek().names(getApplicationContext
                ()), alarmInfo.getTime().getDaysOfWeek().bitmask(), new DialogInterface
                .OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked)
                    alarmInfo.getTime().getDaysOfWeek().addDay(Week.Day.values()[which]);
                else
                    alarmInfo.getTime().getDaysOfWeek().removeDay(Week.Day.values()[which]);
            }
        });
        dowDialog = dowBuilder.create();
    }

    /**
     * create calendar dialog
     */
    private void createCalendarDialog() {
        calendarDialog = new CalendarDialog(this);

        calendarDialog.setOnOkClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog's days replace the working copy; any day makes the repeat type
                // calendar, and an empty selection makes it once.
                selectedDays = calendarDialog.getSelectedDays();
                if (selectedDays.size() > 0) {
                    alarmInfo.getTime().setRepeatType(AlarmTime.REPEAT_IRREGULAR);
                } else {
                    alarmInfo.getTime().setRepeatType(AlarmTime.REPEAT_ONCE);
                }
                setAlarmRepeatTypeView(alarmInfo.getTime());
                calendarDialog.dismiss();
            }
        });

        // Both cancel paths only redraw the repeat view, leaving selectedDays and the repeat type
        // as they were.
        calendarDialog.setOnCancelClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAlarmRepeatTypeView(alarmInfo.getTime());
                calendarDialog.dismiss();
            }
        });

        calendarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                setAlarmRepeatTypeView(alarmInfo.getTime());
            }
        });
    }

    private void createMediaPickerDialog() {
        mediaPickerDialog = new MediaPickerDialog(this);
        mediaPickerDialog.setPickListener(new MediaPickerDialog.OnMediaPickListener() {
            @Override
            public void onMediaPick(String name, Uri media) {
                // An empty tone name is replaced by the unknown-name string before it is stored
                // and shown.
                if (name.length() == 0) {
                    name = getString(R.string.unknown_name);
                }
                alarmInfo.setTone(media, name);
                tv_set_sound.setText(name);
            }
        });
    }

    private void createBgImageDialog() {
        bgImageDialog = new BgImageDialog(this);
        bgImageDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        bgImageDialog.setOnClickListener(new BgImageDialog.BtnListener() {

            public void onCameraBtnClick(BgImageDialog dialog) {
                // The camera writes its picture to a new file named from the current time in an
                // app folder on external storage; the folder is made on first use.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File exportDir = new File(Environment.getExternalStorageDirectory(),
                        "EarlyBirdAlarm");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                String url = "BG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                File dstFile = new File(exportDir, url);
                // The Uri is kept in a field because onActivityResult reads it for
                // req_code_take_photo instead of taking it from the result intent.
                mImageCaptureUri = Uri.fromFile(dstFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, R.id.req_code_take_photo);
            }

            public void onGalleryBtnClick(BgImageDialog dialog) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                startActivityForResult(intent, R.id.req_code_select_photo);
            }

            public void onDeleteBtnClick(BgImageDialog dialog) {
                alarmInfo.setBgImage(Uri.parse(""));
                iv_bg_image.setImageURI(alarmInfo.getBgImage());
            }
        });
    }

    private void createNameDialog() {
        AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this);
        nameBuilder.setTitle(R.string.name);
        et_alarm_name = new EditText(this);
        nameBuilder.setView(et_alarm_name);
        nameBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The typed name is trimmed before it is stored and shown; the alarm changes only
                // when OK is pressed.
                String name = et_alarm_name.getText().toString().trim();
                alarmInfo.setName(name);
                tv_name.setText(name);
                dialog.dismiss();
            }
        });
        nameBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        nameDialog = nameBuilder.create();
    }

    /**
     * Built once with the position found on first open; onClick reapplies the check for each later
     * opening, since this initial position stays fixed.
     */
    private void createSnoozeTermDialog(int position) {
        AlertDialog.Builder snoozeBuilder = new AlertDialog.Builder(this);
        snoozeBuilder.setTitle(R.string.snooze_minutes);
        snoozeBuilder.setSingleChoiceItems(snoozeTermTypes, position,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // A value of 0 shows its own label; any other value is formatted through
                        // the minute string, so 5 shows as a five-minute text.
                        snoozeTermValue = Integer.parseInt(snoozeTermValues[item]);
                        if (snoozeTermValue == 0) {
                            tv_set_snooze_term.setText(snoozeTermTypes[item]);
                        } else {
                            tv_set_snooze_term.setText(String.format(
                                    getString(R.string.minute), snoozeTermValue));
                        }
                        alarmInfo.setSnoozeMinutes(Integer.parseInt(snoozeTermValues[item]));
                        dialog.dismiss();
                    }
                });
        snoozeTermDialog = snoozeBuilder.create();
    }

    private void createDismissDialog(int selectedIndex) {
        AlertDialog.Builder dismissBuilder = new AlertDialog.Builder(this);
        dismissBuilder.setTitle(R.string.dismiss_method);
        dismissBuilder.setSingleChoiceItems(R.array.dismiss_method_types, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_dismiss_method.setText(dismissTypes[which]);
                        alarmInfo.setDismissMethod(dismissValues[which]);

                        // The chosen method shows the row for its extra setting: index 0 hides
                        // both rows, 1 shows the barcode row, and 2 shows the speech row.
                        switch (which) {
                            case 0:
                                vg_row_barcode.setVisibility(View.GONE);
                                vg_row_speech.setVisibility(View.GONE);
                                break;
                            case 1:
                                vg_row_barcode.setVisibility(View.VISIBLE);
                                vg_row_speech.setVisibility(View.GONE);
                                break;
                            case 2:
                                vg_row_barcode.setVisibility(View.GONE);
                                vg_row_speech.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        dismissDialog = dismissBuilder.create();
    }

    private void createSpeechDialog(int selectedIndex) {
        AlertDialog.Builder speechBuilder = new AlertDialog.Builder(this);
        speechBuilder.setTitle(R.string.speech);
        speechBuilder.setSingleChoiceItems(speechDBCategories, selectedIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_dismiss_speech.setText(speechDBCategories[which]);
                        // The category name itself is stored on the alarm and matched again by
                        // name when the dialog reopens.
                        alarmInfo.setSpeech(speechDBCategories[which]);
                        dialog.dismiss();
                    }
                });
        speechDialog = speechBuilder.create();
    }

    private void initVerticalFlow() {
        coverFlow = (VerticalFlow)findViewById(R.id.cover_flow);
        // The adapter takes the list loaded by initCursor, which onCreate runs first.
        alarmItemAdapter = new AlarmItemAdapter(this, data);
        coverFlow.setAdapter(alarmItemAdapter);

        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The first and the last items are dummies.
                if (position != 0 && position != adapter.getCount() - 1) {
                    final ScrollView sv = (ScrollView)slider.getContent()
                            .findViewById(R.id.sv_container);
                    sv.scrollTo(0, 0); // Top scroll

                    // The clicked item becomes the alarm being edited before the snoozing check,
                    // so alarmInfo changes even when the editor stays closed.
                    alarmInfo = (AlarmInfo)adapter.getItemAtPosition(position);

                    try {
                        // A snoozing alarm cannot be edited: a toast is shown and the drawer stays
                        // shut. If the service call throws, the error is logged and editing goes
                        // ahead.
                        if (service.isSnoozing(alarmInfo.getAlarmId())) {
                            Toast.makeText(MainActivity.this, getString(R.string
                                    .you_cannot_change_options_when_snoozing), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    } catch (RemoteException e) {
                        Log.w("EarlyBirdAlarm", e.toString());
                    }
                    initAlarmItem(alarmInfo);

                    slider.animateOpen();
                }
            }
        });

        coverFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                boolean handled = false;

                // The first and the last items are dummies.
                if (position != 0 && position != adapter.getCount() - 1) {
                    // Long-pressing a real item flips the list into or out of remove mode with a
                    // 50 ms buzz; returning false for the dummies leaves the long press
                    // unconsumed.
                    alarmItemAdapter.toggleRemovable();
                    alarmItemAdapter.notifyDataSetInvalidated();
                    if (vibrator != null) {
                        vibrator.vibrate(50);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initSetupView() {
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_time_am_pm = (TextView)findViewById(R.id.tv_time_am_pm);
        tv_time_hour = (TextView)findViewById(R.id.tv_time_hour);
        tv_time_minute = (TextView)findViewById(R.id.tv_time_minute);
        tv_time_repeat = (TextView)findViewById(R.id.tv_time_repeat);

        rb_once = (RadioButton)findViewById(R.id.rb_once);
        rb_weekly = (RadioButton)findViewById(R.id.rb_weekly);
        rb_calendar = (RadioButton)findViewById(R.id.rb_calendar);

        cb_sound = (CheckBox)findViewById(R.id.cb_sound);
        cb_vibration = (CheckBox)findViewById(R.id.cb_vibration);
        tv_set_snooze_term = (TextView)findViewById(R.id.tv_set_snooze_term);
        cb_fadein = (CheckBox)findViewById(R.id.cb_fadein);
        tv_set_sound = (TextView)findViewById(R.id.tv_set_sound);
        sb_volume = (SeekBar)findViewById(R.id.sb_volume);
        tv_volume = (TextView)findViewById(R.id.tv_volume);
        tv_dismiss_method = (TextView)findViewById(R.id.tv_dismiss_method);
        tv_dismiss_barcode = (TextView)findViewById(R.id.tv_dismiss_barcode);
        tv_dismiss_speech = (TextView)findViewById(R.id.tv_dismiss_speech);
        cb_weather = (CheckBox)findViewById(R.id.cb_weather);
        cb_schedule = (CheckBox)findViewById(R.id.cb_schedule);
        vg_row_barcode = (ViewGroup)findViewById(R.id.vg_row_barcode);
        vg_row_speech = (ViewGroup)findViewById(R.id.vg_row_speech);

        iv_bg_image = (ImageView)findViewById(R.id.iv_bg_image);
        cb_bg_image_stretch = (CheckBox)findViewById(R.id.cb_stretch);
    }

    private void initAlarmItem(AlarmInfo alarmInfo) {

        tv_name.setText(alarmInfo.getName());

        AlarmTime time = alarmInfo.getTime();
        // Calendar days are cloned so dialog edits change only the copy; the alarm keeps its own
        // list until OK builds a new time.
        selectedDays = (ArrayList<Long>)time.getIrregularDays().clone();

        setAlarmRepeatTypeView(time);

        // Stored hours are 0..23 but the hour wheel has 12 cyclic items, which wrap an
        // out-of-range index: 15 - 1 = 14 lands on index 2 (3), and 0 - 1 = -1 lands on index 11
        // (12).
        hours.setCurrentItem(Integer.parseInt(alarmInfo.getTime().getHour()) - 1);
        mins.setCurrentItem(Integer.parseInt(alarmInfo.getTime().getMinute()));
        // AM/PM is set after the hour, so any flip made by the hour wheel's listener while it
        // moves is overwritten by the value derived from the stored hour.
        if (Integer.parseInt(alarmInfo.getTime().getHour()) < 12) {
            ampm.setCurrentItem(0);
        } else {
            ampm.setCurrentItem(1);
        }

        String strAmpm = "";
        if (ampm.getCurrentItem() == 0) {
            strAmpm = getString(R.string.am);
        } else {
            strAmpm = getString(R.string.pm);
        }
        String strHour = String.format("%02d", hours.getCurrentItem() + 1);
        String strMin = String.format("%02d", mins.getCurrentItem());

        tv_time_am_pm.setText(strAmpm);
        tv_time_hour.setText(strHour);
        tv_time_minute.setText(strMin);

        String snoozeCount;
        if (alarmInfo.getSnoozeCount() == 0) {
            snoozeCount = getString(R.string.none);
        } else {
            snoozeCount = "" + alarmInfo.getSnoozeCount();
        }

        String snoozeTerm;
        if (alarmInfo.getSnoozeMinutes() == 0) {
            snoozeTerm = getString(R.string.none);
        } else {
            snoozeTerm = String.format(getString(R.string.minute), alarmInfo.getSnoozeMinutes());
        }
        tv_set_sound.setText(alarmInfo.getToneName());
        cb_sound.setChecked(alarmInfo.getSound());
        cb_vibration.setChecked(alarmInfo.getVibrate());
        cb_fadein.setChecked(alarmInfo.getFadeIn());
        tv_set_snooze_term.setText(snoozeTerm);
        tv_volume.setText(Integer.toString(alarmInfo.getVolume()));
        sb_volume.setProgress(alarmInfo.getVolume());
        // The listener is set again on each load and only mirrors the progress into the volume
        // label; the alarm gets the value when OK or state saving reads the bar.
        sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_volume.setText("" + progress);
            }

        });

        int selectedIndex = 0;
        // Finds the index of the stored dismiss method in dismissValues; that index picks the
        // label and which extra row is visible.
        for (selectedIndex = 0; selectedIndex < dismissValues.length; selectedIndex++) {
            if (alarmInfo.getDismissMethod().equals(dismissValues[selectedIndex])) {
                break;
            }
        }

        String barcode = alarmInfo.getBarcodeName();
        // The stored string None is shown with the localized none text.
        if (barcode.equals("None")) {
            barcode = getString(R.string.none);
        }

        tv_dismiss_method.setText(dismissTypes[selectedIndex]);
        tv_dismiss_barcode.setText(barcode);
        tv_dismiss_speech.setText(alarmInfo.getSpeech());

        switch (selectedIndex) {
            case 0:
                vg_row_barcode.setVisibility(View.GONE);
                vg_row_speech.setVisibility(View.GONE);
                break;
            case 1:
                vg_row_barcode.setVisibility(View.VISIBLE);
                vg_row_speech.setVisibility(View.GONE);
                break;
            case 2:
                vg_row_barcode.setVisibility(View.GONE);
                vg_row_speech.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        cb_weather.setChecked(alarmInfo.getWeather());
        cb_schedule.setChecked(alarmInfo.getSchedule());

        // Stretch draws the image with FIT_XY; otherwise FIT_CENTER keeps its aspect ratio.
        if (alarmInfo.getBgImageStretch()) {
            iv_bg_image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            iv_bg_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // The background is loaded already rotated by the alarm's stored rotate count, which
        // btn_rotate keeps in 0..3.
        Bitmap bmp = BitmapUtils.loadRotatedBitmap(this, alarmInfo.getBgImage(), 8,
                alarmInfo.getBgImageRotate());
        iv_bg_image.setImageBitmap(bmp);
        cb_bg_image_stretch.setChecked(alarmInfo.getBgImageStretch());
    }

    private void initSlidingDrawer() {
        slider = (SlidingDrawer)findViewById(R.id.sd_slider);
        // Closing the drawer by OK, cancel or Back rereads the alarm list, so the flow shows the
        // stored state.
        slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                coverImageRefresh();

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_new_alarm:
                // A new alarm starts from the default settings with its time one minute after now
                // and seconds at zero.
                Date now = new Date();
                final ScrollView sv = (ScrollView)slider.getContent()
                        .findViewById(R.id.sv_container);
                sv.scrollTo(0, 0); // Top scroll

                alarmInfo = alarmInfoDao.loadDefaultAlarmInfo(new AlarmTime(
                        now.getHours(), now.getMinutes() + 1, 0));

                initAlarmItem(alarmInfo);
                slider.animateOpen();
                break;

            case R.id.btn_nap_timer:
                startActivity(new Intent(this, NapTimerActivity.class));
                break;

            case R.id.btn_clock:
                startActivity(new Intent(this, ClockActivity.class));
                break;

            case R.id.btn_setup:
                startActivity(new Intent(this, SetupActivity.class));
                finish();
                break;
            case R.id.iv_bg_image:
                if (bgImageDialog == null) {
                    createBgImageDialog();
                }
                bgImageDialog.show();
                break;
            case R.id.btn_setting_ok:

                // Same 12-hour to 24-hour conversion as onSaveInstanceState: PM with hour 12 stays
                // 12, and AM with hour 12 becomes 0.
                AlarmTime time = alarmInfo.getTime();
                int hourOfDay = hours.getCurrentItem() + 1;
                int minute = mins.getCurrentItem();
                int second = 0;
                if (ampm.getCurrentItem() == 1 && hourOfDay != 12) {
                    hourOfDay += 12;
                } else if (ampm.getCurrentItem() == 0 && hourOfDay == 12) {
                    hourOfDay -= 12;
                }
                AlarmTime newAlarmTime = new AlarmTime(hourOfDay, minute, second,
                        time.getRepeatType(), time.getDaysOfWeek(), selectedDays);

                // Checks run in order, and the first failing one shows its toast and keeps the
                // drawer open: a calendar alarm needs a valid irregular day, sound or vibration
                // must be on, and the Barcode method needs a scanned barcode.
                if (newAlarmTime.getRepeatType() == AlarmTime.REPEAT_IRREGULAR &&
                        !newAlarmTime.hasValidIrregularDays()) {
                    Toast.makeText(this, R.string.alarm_has_occurred, Toast.LENGTH_SHORT).show();
                } else if (!cb_sound.isChecked() && !cb_vibration.isChecked()) {
                    Toast.makeText(this, R.string.choice_sound_vibration, Toast.LENGTH_SHORT)
                            .show();
                } else if (alarmInfo.getDismissMethod().equals("Barcode") && alarmInfo
                        .getBarcodeName()
                        .equals("None")) {
                    Toast.makeText(this, R.string.setup_barcode, Toast.LENGTH_SHORT).show();
                } else {
                    // Widget values are copied into the alarm only after validation, so a rejected
                    // save leaves these fields of alarmInfo unchanged.
                    alarmInfo.setTime(newAlarmTime);
                    alarmInfo.setVibrate(cb_vibration.isChecked());
                    alarmInfo.setSound(cb_sound.isChecked());
                    alarmInfo.setFadeIn(cb_fadein.isChecked());
                    alarmInfo.setVolume(sb_volume.getProgress());
                    alarmInfo.setWeather(cb_weather.isChecked());
                    alarmInfo.setSchedule(cb_schedule.isChecked());
                    alarmInfo.setBgImageStretch(cb_bg_image_stretch.isChecked());

                    // The list is reread after the write so moveToAlarmItem searches the fresh
                    // data by id before the drawer closes.
                    writeAlarm(alarmInfo);
                    coverImageRefresh();
                    moveToAlarmItem(alarmInfo.getAlarmId());
                    slider.animateClose();
                }
                break;

            case R.id.btn_setting_cancel:
                slider.animateClose();
                break;

            case R.id.btn_enabled: {
                // The button's tag carries the alarm id; the alarm is reread from the database, so
                // the enabled state tested is the stored one.
                long alarmId = (Long)view.getTag();
                AlarmInfo alarmInfo = alarmInfoDao.readAlarmInfo(alarmId, irregularDayDao);
                AlarmTime alarmTime = alarmInfo.getTime();

                // Enabling runs the same calendar and barcode checks as saving, and a failing
                // check breaks out before the refresh. Disabling asks the service to unschedule
                // unless the alarm is snoozing.
                if (!alarmInfo.enabled()) {
                    if (alarmTime.getRepeatType() == AlarmTime.REPEAT_IRREGULAR &&
                            !alarmTime.hasValidIrregularDays())

                    {

                        Toast.makeText(this, R.string.alarm_has_occurred, Toast
                                .LENGTH_SHORT).show();
                        break;
                    }

                    else if (alarmInfo.getDismissMethod().equals("Barcode")&& alarmInfo.getBarcodeName().equals("None")) {

                        Toast.makeText(this, R.string.setup_barcode, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        service.scheduleAlarm(alarmInfo.getAlarmId());
                    }
                } else {
                    service.unscheduleAlarmIfNotSnoozing(alarmInfo.getAlarmId());
                }

                coverImageRefresh();
                break;
            }

            case R.id.btn_remove:
                Toast.makeText(this, R.string.alarm_removed, Toast.LENGTH_SHORT).show();
                // Deletion goes through the service by the id in the tag; once no alarms remain,
                // remove mode is switched off.
                long id = (Long)view.getTag();
                service.deleteAlarm(id);
                coverImageRefresh();
                if (data == null || data.size() == 0) {
                    alarmItemAdapter.setRemovable(false);
                    alarmItemAdapter.notifyDataSetInvalidated();
                }
                break;

            case R.id.rb_name:
                if (nameDialog == null) {
                    createNameDialog();
                }
                // The name dialog is reused, so its field is refilled with the current name each
                // time.
                et_alarm_name.setText(alarmInfo.getName());
                nameDialog.show();
                break;

            case R.id.rb_once:
                alarmInfo.getTime().setRepeatType(AlarmTime.REPEAT_ONCE);
                setAlarmRepeatTypeView(alarmInfo.getTime());
                break;

            case R.id.rb_weekly:
                // The weekday dialog keeps its checks between openings, so they are reset from the
                // current alarm's mask before showing.
                boolean[] mask = alarmInfo.getTime().getDaysOfWeek().bitmask();
                if (dowDialog == null) {
                    createDowDialog();
                }
                for (int i = 0; i < mask.length; ++i) {
                    dowDialog.getListView().setItemChecked(i, mask[i]);
                }
                dowDialog.show();
                break;

            case R.id.rb_calendar:
                if (calendarDialog == null) {
                    createCalendarDialog();
                }
                // The dialog starts from the working copy, not from the alarm's stored days.
                calendarDialog.setSelectedDays(selectedDays);
                calendarDialog.show();
                break;

            case R.id.ll_ring:
                if (mediaPickerDialog == null)
                    createMediaPickerDialog();
                // Clears earlier choices and marks the current tone by name.
                mediaPickerDialog.clearChoices();
                mediaPickerDialog.setSelectedName(alarmInfo.getToneName());
                mediaPickerDialog.show();
                break;

            case R.id.ll_snooze_term:
                int indexTerm;
                // Finds the option whose minute value equals the alarm's snooze minutes; that
                // index is checked in the reused dialog.
                for (indexTerm = 0; indexTerm < snoozeTermTypes.length; indexTerm++) {
                    if (alarmInfo.getSnoozeMinutes() == Integer.parseInt(snoozeTermValues[indexTerm])) {
                        break;
                    }
                }

                if (snoozeTermDialog == null) {
                    createSnoozeTermDialog(indexTerm);
                }
                snoozeTermDialog.getListView().setItemChecked(indexTerm, true);
                snoozeTermDialog.show();
                break;

            case R.id.rb_dismiss_method:
                int selectedIndex;
                // Same lookup as initAlarmItem; the reused dialog is then checked at that index.
                for (selectedIndex = 0; selectedIndex < dismissValues.length; selectedIndex++)

                {
                    if (alarmInfo.getDismissMethod().equals(dismissValues[selectedIndex])) {
                        break;
                    }
                }

                if (dismissDialog == null) {
                    createDismissDialog(selectedIndex);
                }
                dismissDialog.getListView().setItemChecked(selectedIndex, true);
                dismissDialog.show();
                break;

            case R.id.rb_dismiss_barcode:
                Intent intent = new Intent(this, CaptureActivity.class);
                // The scanner is told it was opened from settings; its result arrives in
                // onActivityResult under req_code_barcode.
                intent.putExtra("INTENT_SOURCE", CaptureActivity.Source.SETTING.ordinal());
                startActivityForResult(intent, R.id.req_code_barcode);
                break;
            case R.id.rb_dismiss_speech:

                int indexSpeech;
                // Finds the stored speech category by name to check it in the dialog.
                for (indexSpeech = 0; indexSpeech < speechDBCategories.length; indexSpeech++) {
                    if (alarmInfo.getSpeech().equals(speechDBCategories[indexSpeech])) {
                        break;
                    }
                }

                if (speechDialog == null) {
                    createSpeechDialog(indexSpeech);
                }
                speechDialog.getListView().setItemChecked(indexSpeech, true);
                speechDialog.show();
                break;

            case R.id.cb_stretch:
                // Applies the stretch choice to the preview at once; the alarm gets it when saved.
                if (cb_bg_image_stretch.isChecked()) {
                    iv_bg_image.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    iv_bg_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                break;

            case R.id.btn_rotate:
                // Rotation cycles 0, 1, 2, 3 and back to 0, as (3 + 1) % 4 = 0; the new count is
                // stored on the alarm and the image is reloaded with it.
                int rotateCount = (alarmInfo.getBgImageRotate() + 1) % 4;
                alarmInfo.setBgImageRotate(rotateCount);
                Bitmap bmp = BitmapUtils.loadRotatedBitmap(this, alarmInfo.getBgImage(), 8,
                        rotateCount);
                iv_bg_image.setImageBitmap(bmp);
                break;

            default:
                break;
        }
    }

    /**
     * Centers the cover flow on the alarm with the given id, and does nothing if the list is empty
     * or the id is absent.
     */
    private void moveToAlarmItem(long alarmId) {

        if (data == null || data.size() == 0) {
            return;
        }

        int position = 0;
        for (AlarmInfo alarm : data)

        {
            if (alarm.getAlarmId() == alarmId) {

                // The leading dummy shifts every alarm by one, so the alarm at list index 2 is
                // centered at position 3.
                coverFlow.setSelectionToCenter(position + 1);
                break;
            }

            position++;
        }
    }

    /**
     * Rereads all alarms and hands them to the adapter; a null result leaves the adapter's
     * previous data in place.
     */
    private void coverImageRefresh() {
        data = alarmInfoDao.readAlarmInfo(irregularDayDao);
        if (data != null) {
            alarmItemAdapter.setData(data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the editor, then leaves remove mode with a buzz, and only then falls
        // through to the default behavior.
        if (slider.isOpened()) {
            slider.animateClose();
        } else if (alarmItemAdapter.isRemovable()) {
            alarmItemAdapter.toggleRemovable();
            alarmItemAdapter.notifyDataSetInvalidated();
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the alarm and schedules it. An id of INVALID_ID marks a new alarm: it is inserted, its
     * irregular days are stored under the new id, and the service schedules that id.
     */
    public void writeAlarm(AlarmInfo info) {
        if (info.getAlarmId() == AlarmInfo.INVALID_ID) {
            long alarmId = alarmInfoDao.newAlarm(info);
            irregularDayDao.insertIrregularDays(alarmId,
                    info.getTime().getIrregularDays());
            service.scheduleAlarm(alarmId);
        } else {
            // For an existing alarm the stored copy is compared with the edit; nothing is written
            // when they are equal or the read returns null.
            AlarmInfo orgAlarmInfo = alarmInfoDao.readAlarmInfo(info.getAlarmId(),
                    irregularDayDao);

            if (orgAlarmInfo != null && !orgAlarmInfo.equals(info)) {
                // Rescheduling is needed only when the AlarmTime differs; other edits, such as
                // sound or name, are written without touching the schedule.
                boolean rescheduleNeeded = (!orgAlarmInfo.getTime().equals(info.getTime()));

                alarmInfoDao
                        .writeAlarmInfo(info.getAlarmId(),
                                info,
                                rescheduleNeeded);

                if (rescheduleNeeded) {
                    // Irregular days are replaced as a whole, deleted then inserted, before the
                    // service is asked to schedule the alarm.
                    irregularDayDao.deleteIrregularDays(info.getAlarmId());
                    irregularDayDao.insertIrregularDays(info
                            .getAlarmId(), info.getTime().getIrregularDays());
                    service.scheduleAlarm(info.getAlarmId());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case R.id.req_code_barcode:
                if (resultCode == RESULT_OK) {
                    // A blank barcode name falls back to the noname string; a blank value counts
                    // as a cancel and leaves the alarm unchanged.
                    String barcodeName = data.getStringExtra("INTENT_BARCODE_NAME");
                    String barcodeValue = data.getStringExtra("INTENT_BARCODE_VALUE");
                    if (barcodeName.trim().equals(""))
                        barcodeName = getString(R.string.noname);
                    if (barcodeValue.trim().equals("")) {
                        Toast.makeText(this, getString(R.string.canceled), Toast
                                .LENGTH_SHORT).show();
                        break;
                    }

                    alarmInfo.setBarcode(barcodeName, barcodeValue);
                    tv_dismiss_barcode.setText(barcodeName);
                }
                break;
            case R.id.req_code_select_photo:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    try {
                        // A picked image replaces the background and resets the rotation to 0; an
                        // out-of-memory error while loading it is logged and shown as a toast.
                        if (alarmInfo != null && selectedImage != null) {
                            alarmInfo.setBgImage(selectedImage);
                            alarmInfo.setBgImageRotate(0);
                        }
                        Bitmap bmp = BitmapUtils.loadBitmapFromUri(this, selectedImage, 8);
                        iv_bg_image.setImageBitmap(bmp);
                    } catch (OutOfMemoryError e) {
                        Log.w("EarlyBirdAlarm", e.toString());
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.req_code_take_photo:
                if (resultCode == RESULT_OK) {
                    try {
                        // Uses the Uri set before the camera started, which onCreate restores if
                        // the activity was recreated while the drawer was open.
                        if (alarmInfo != null && mImageCaptureUri != null) {
                            alarmInfo.setBgImage(mImageCaptureUri);
                            alarmInfo.setBgImageRotate(0);
                        }
                        iv_bg_image.setImageBitmap(BitmapUtils.loadBitmapFromUri(this,
                                        mImageCaptureUri
                                , 8));
                    } catch (OutOfMemoryError e) {
                        Logger.e(e);
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
