/*
 * Runs a single countdown nap timer kept as the stored alarm with id 1: the jog wheel picks whole
 * minutes up to TIME_MAX, the start/stop toggle turns the wheel position plus the shown seconds
 * into an absolute alarm time and schedules it through AlarmClockServiceBinder, and
 * displayRunnable polls the service every 100 ms to redraw the remaining time as digit images. A
 * sliding drawer edits that alarm's sound, snooze, dismiss method and background image in the
 * shared alarmInfo copy, which is written back only when OK passes validation. setTimeImages also
 * stores the seconds digits in sec_1/sec_2, which starting the timer and saving state read back.
 * onResume must load alarmInfo before displayRunnable is posted, because the runnable dereferences
 * it.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.client.android.CaptureActivity;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.ad.AdHelper;
import com.cylelix.earlybirdalarm.database.DbContract;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.play.analytics.TrackerManager;
import com.cylelix.earlybirdalarm.service.AlarmClockService;
import com.cylelix.earlybirdalarm.service.AlarmClockServiceBinder;
import com.cylelix.earlybirdalarm.service.NotificationService;
import com.cylelix.earlybirdalarm.service.NotificationServiceBinder;
import com.cylelix.earlybirdalarm.ui.dialog.BgImageDialog;
import com.cylelix.earlybirdalarm.ui.dialog.MediaPickerDialog;
import com.cylelix.earlybirdalarm.ui.widget.JogWheelView;
import com.cylelix.earlybirdalarm.util.BitmapUtils;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class NapTimerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bundle keys written by onSaveInstanceState only while the settings drawer is open, so
	 * onCreate finds them only when the activity was recreated mid-edit.
	 */
	private final String KEY_SAVED_IS_EDITING = "KEY_NAP_SAVED_IS_EDITING";
	private final String KEY_SAVED_CAPTURE_URI = "KEY_NAP_SAVED_CAPTURE_URI";
	private final String KEY_SAVED_ALARM_INFO = "KEY_NAP_SAVED_ALARM_INFO";
	private final String KEY_SAVED_TIME = "KEY_NAP_SAVED_TIME";

	/**
	 * Longest nap in minutes; the restore check in onCreate uses the same limit in seconds.
	 */
	public static final int TIME_MAX = 120;

	private String[] dismissTypes;
	private String[] dismissValues;
	private String[] snoozeTermTypes;
	private String[] snoozeTermValues;
	private String[] speechDBCategories;
	private ToggleButton tb_start_stop;
	private JogWheelView jw_time;
	/**
	 * Minute digits are hundreds, tens and ones; the two second digits use the smaller digit
	 * images.
	 */
	private ImageView iv_min_1, iv_min_2, iv_min_3;
	private ImageView iv_sec_1, iv_sec_2;
	private Handler handler;
	private SlidingDrawer slider;

	private AlarmClockServiceBinder service;
	private NotificationServiceBinder notifyService;
	/**
	 * Set only by loadPendingTime and left untouched when no alarm is pending; while it is still
	 * null, Calendar.before returns false, so setToCurrentTime draws nothing.
	 */
	private Calendar scheduledCal;
	/**
	 * Chosen before the camera app starts and saved in the Bundle, because the camera result
	 * carries no image location of its own and this activity may be recreated meanwhile.
	 */
	private Uri mImageCaptureUri;
	private MediaPickerDialog mediaPickerDialog;
	private AlertDialog snoozeDialog;
	private AlertDialog dismissDialog;
	private AlertDialog speechDialog;
	private BgImageDialog bgImageDialog;

	private AlarmInfo alarmInfo;
	private int snoozeTermValue;

	// Setting Screen
	private ImageView iv_bg_image;
	private CheckBox cb_sound, cb_vibration;
	private CheckBox cb_fadein, cb_weather, cb_schedule;
	private CheckBox cb_bg_image_stretch;
	private SeekBar sb_volume;
	private TextView tv_volume, tv_set_sound, tv_set_snooze_term;
	private TextView tv_dismiss_method, tv_dismiss_barcode, tv_dismiss_speech;
	private Runnable displayRunnable;
	private ViewGroup vg_row_barcode, vg_row_speech;

	/**
	 * Drawable ids indexed by digit 0-9: the first array for the large minute digits, the second
	 * for the small second digits.
	 */
	private int[] numberResIds = new int[10];
	private int[] smallNumberResIds = new int[10];

	/**
	 * Tens and ones of the seconds last drawn by setTimeImages; starting the timer and saving
	 * state add them back onto the wheel's minutes.
	 */
	private int sec_1 = 0;
	private int sec_2 = 0;

	private AdHelper mAdHelper;

	private AlarmInfo outStateAlarmInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same fade pair as finish(), so the screen fades both in and out.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_nap_timer);

		resources = getResources();
		dismissTypes = resources.getStringArray(R.array.dismiss_method_types);
		dismissValues = resources.getStringArray(R.array.dismiss_method_values);
		snoozeTermTypes = resources.getStringArray(R.array.snooze_term_types);
		snoozeTermValues = resources.getStringArray(R.array.snooze_term_values);

		tb_start_stop = (ToggleButton) findViewById(R.id.tb_start_stop);
		jw_time = (JogWheelView) findViewById(R.id.jw_time);
		iv_min_1 = (ImageView) findViewById(R.id.iv_min_1);
		iv_min_2 = (ImageView) findViewById(R.id.iv_min_2);
		iv_min_3 = (ImageView) findViewById(R.id.iv_min_3);
		iv_sec_1 = (ImageView) findViewById(R.id.iv_sec_1);
		iv_sec_2 = (ImageView) findViewById(R.id.iv_sec_2);

		handler = new Handler();

		service = new AlarmClockServiceBinder(getApplicationContext());
		notifyService = new NotificationServiceBinder(getApplicationContext());
		// initNumberResourceIds must run before setToZero, since setTimeImages indexes
		// numberResIds, and initSetupView must run before the restore branch calls initAlarmItem.
		initJogWheel();
		initDisplayRunnable();
		initNumberResourceIds();
		initSlidingDrawer();
		initSetupView();
		// Shows 000:00 and moves the wheel to 0; onResume replaces this with the live countdown if
		// the timer is running.
		setToZero();

		if (savedInstanceState != null) {
			int t = savedInstanceState.getInt(KEY_SAVED_TIME);
			// getInt gives 0 when the key was not saved, so a recreation with the drawer closed
			// resets wheel and digits to zero; e.g. a saved 1530 puts the wheel at 25 and shows
			// 025:30, restoring sec_1=3 and sec_2=0.
			if (t >= 0 && t <= TIME_MAX * 60) {
				jw_time.setPosition(t / 60);
				setTimeImages(t);
			}

			String captureUri = savedInstanceState.getString(KEY_SAVED_CAPTURE_URI);
			if (captureUri != null) {
				mImageCaptureUri = Uri.parse(captureUri);
			}

			// Present only when the drawer was open at save time; the unconfirmed edits are shown
			// again and the drawer reopened.
			alarmInfo = savedInstanceState.getParcelable(KEY_SAVED_ALARM_INFO);
			if (alarmInfo != null) {
				initAlarmItem(alarmInfo);
				slider.open();
				ScrollView sv = (ScrollView) slider.getContent().findViewById(R.id.sv_container);
				// ScrollView clamps the offset to its content, so this lands at the bottom of the
				// settings list.
				sv.scrollTo(0, 10000);
			}
		}

		mAdHelper = AdHelper.newInstance(this);
		TrackerManager.screen(TrackerManager.getScreenName(this));
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume; the speech dialog and its selection loop index into this array.
		List<String> categories = sentenceDao.getAllCategories();
		speechDBCategories = new String[categories.size()];
		categories.toArray(speechDBCategories);

		// service stays bound until onPause; notifyService is bound only for the firing-alarm
		// check below and releases itself.
		service.bind();
		notifyService.bind();

		// 若有正在觸發的鬧鐘（通知），則拉起 AlarmNotificationActivity
		notifyService.call(new NotificationServiceBinder.ServiceCallback() {
			@Override
			public void run(NotificationService service) {
				final int count = service.firingAlarmCount();

				// The unbind is posted to handler, created on the UI thread in onCreate, so it
				// runs there after this callback has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyService.unbind();
					}
				});

				// Any alarm still firing takes over the screen by opening
				// AlarmNotificationActivity as a new task.
				if (count > 0) {
					Intent notifyActivity = new Intent(getApplicationContext(), AlarmNotificationActivity.class);
					notifyActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(notifyActivity);
				}
			}
		});

		// A held alarmInfo (restored edits) keeps its edited fields, but its enabled flag is taken
		// from storage so the toggle mirrors the stored running state.
		AlarmInfo tempAlarmInfo = alarmInfoDao.readAlarmInfo(DbContract.NAP_TIMER_ID, irregularDayDao);
		if (alarmInfo == null) {
			alarmInfo = tempAlarmInfo;
		} else {
			alarmInfo.setEnabled(tempAlarmInfo.enabled());
		}

		// While running, the toggle is checked and the remaining time drawn at once instead of
		// waiting for the first displayRunnable tick.
		if (alarmInfo.enabled()) {
			tb_start_stop.setChecked(true);
			jw_time.setEnabled(true);
			setToCurrentTime();
		} else {
			tb_start_stop.setChecked(false);
			jw_time.setEnabled(false);
		}

		// Starts the 100 ms polling loop; the runnable reposts itself, so only removeCallbacks in
		// onPause stops it.
		handler.post(displayRunnable);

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
		// Stops the self-reposting display loop before the binder is released; loadPendingTime
		// returns false once service.clock() is null.
		handler.removeCallbacks(displayRunnable);
		service.unbind();
	}

	@Override
	protected void onDestroy() {
		if (mAdHelper != null) {
			mAdHelper.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved while the drawer is closed, which is what leaves the restore keys in
		// onCreate missing in that case.
		boolean isEditing = slider.isOpened();
		if (isEditing) {
			// 編集中
			outState.putBoolean(KEY_SAVED_IS_EDITING, true);

			// Total seconds on the display, e.g. wheel 25 with sec_1=3, sec_2=0 gives 25*60+30 =
			// 1530.
			outState.putInt(KEY_SAVED_TIME, jw_time.getPosition() * 60 + sec_1 * 10 + sec_2);

			if (mImageCaptureUri != null) {
				outState.putString(KEY_SAVED_CAPTURE_URI, mImageCaptureUri.toString());
			}

			// Widget states are copied into alarmInfo before parceling so edits not yet confirmed
			// with OK survive recreation.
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

	private void initSetupView() {
		cb_sound = (CheckBox) findViewById(R.id.cb_sound);
		cb_vibration = (CheckBox) findViewById(R.id.cb_vibration);
		tv_set_snooze_term = (TextView) findViewById(R.id.tv_set_snooze_term);
		cb_fadein = (CheckBox) findViewById(R.id.cb_fadein);
		tv_set_sound = (TextView) findViewById(R.id.tv_set_sound);
		sb_volume = (SeekBar) findViewById(R.id.sb_volume);
		tv_volume = (TextView) findViewById(R.id.tv_volume);
		tv_dismiss_method = (TextView) findViewById(R.id.tv_dismiss_method);
		tv_dismiss_barcode = (TextView) findViewById(R.id.tv_dismiss_barcode);
		tv_dismiss_speech = (TextView) findViewById(R.id.tv_dismiss_speech);
		cb_weather = (CheckBox) findViewById(R.id.cb_weather);
		cb_schedule = (CheckBox) findViewById(R.id.cb_schedule);
		iv_bg_image = (ImageView) findViewById(R.id.iv_bg_image);
		cb_bg_image_stretch = (CheckBox) findViewById(R.id.cb_stretch);

		vg_row_barcode = (ViewGroup) findViewById(R.id.vg_row_barcode);
		vg_row_speech = (ViewGroup) findViewById(R.id.vg_row_speech);
	}

	/**
	 * Fills every drawer widget from the given alarm; it does not change the activity's alarmInfo
	 * field.
	 */
	private void initAlarmItem(AlarmInfo alarmInfo) {
		String snoozeTerm = null;

		// A snooze of 0 minutes is shown with the localized "none" text instead of a minute count.
		if (alarmInfo.getSnoozeMinutes() == 0) {
			snoozeTerm = getString(R.string.none);
		} else {
			snoozeTerm = getString(R.string.minute, alarmInfo.getSnoozeMinutes());
		}

		tv_set_sound.setText(alarmInfo.getToneName());
		cb_sound.setChecked(alarmInfo.getSound());
		cb_vibration.setChecked(alarmInfo.getVibrate());
		cb_fadein.setChecked(alarmInfo.getFadeIn());
		tv_set_snooze_term.setText(snoozeTerm);
		tv_volume.setText(Integer.toString(alarmInfo.getVolume()));
		sb_volume.setProgress(alarmInfo.getVolume());
		// Only mirrors the progress in the label; the volume reaches alarmInfo when OK is pressed
		// or state is saved.
		sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tv_volume.setText("" + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		int selectedIndex;
		// dismissValues and dismissTypes must be parallel arrays, since the index found in the
		// values is used to pick the label.
		for (selectedIndex = 0; selectedIndex < dismissValues.length; selectedIndex++) {
			if (alarmInfo.getDismissMethod().equals(dismissValues[selectedIndex])) {
				break;
			}
		}

		String barcode = alarmInfo.getBarcodeName();
		// Both "None" and an empty barcode name are displayed as the localized "none" text.
		if (barcode.equals("None") || barcode.equals("")) {
			barcode = getString(R.string.none);
		}
		tv_dismiss_method.setText(dismissTypes[selectedIndex]);
		tv_dismiss_barcode.setText(barcode);
		tv_dismiss_speech.setText(alarmInfo.getSpeech());

		// Index 0 hides both extra rows, 1 shows the barcode row, 2 the speech row;
		// createDismissDialog applies the same mapping.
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
		}

		cb_weather.setChecked(alarmInfo.getWeather());
		cb_schedule.setChecked(alarmInfo.getSchedule());

		// FIT_XY fills the view and ignores the image's aspect ratio; FIT_CENTER keeps it.
		if (alarmInfo.getBgImageStretch()) {
			iv_bg_image.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv_bg_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		// The stored rotation is the 0-3 count cycled by the rotate button.
		Bitmap bmp = BitmapUtils.loadRotatedBitmap(this, alarmInfo.getBgImage(), 8, alarmInfo.getBgImageRotate());
		iv_bg_image.setImageBitmap(bmp);
		cb_bg_image_stretch.setChecked(alarmInfo.getBgImageStretch());
	}

	/**
	 * Built once and reused; a pick updates the tone in alarmInfo and its label, with an empty
	 * name replaced by the "unknown" text.
	 */
	private void createMediaPickerDialog() {
		mediaPickerDialog = new MediaPickerDialog(this);
		mediaPickerDialog.setPickListener(new MediaPickerDialog.OnMediaPickListener() {
			@Override
			public void onMediaPick(String name, Uri media) {
				if (name.length() == 0) {
					name = getString(R.string.unknown_name);
				}
				alarmInfo.setTone(media, name);
				tv_set_sound.setText(name);
			}
		});
	}

	/**
	 * position only sets the initial checked item; later openings refresh the checked row through
	 * getListView because the dialog is reused.
	 */
	private void createSnoozeDialog(int position) {
		AlertDialog.Builder snoozeBuilder = new AlertDialog.Builder(this);
		snoozeBuilder.setTitle(R.string.snooze_minutes);
		snoozeBuilder.setSingleChoiceItems(snoozeTermTypes, position, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// snoozeTermValues must parallel snoozeTermTypes; a value of 0 shows the item's
				// own label, any other is formatted through R.string.minute.
				snoozeTermValue = Integer.parseInt(snoozeTermValues[item]);
				if (snoozeTermValue == 0) {
					// "なし"
					tv_set_snooze_term.setText(snoozeTermTypes[item]);
				} else {
					// "％d分”
					tv_set_snooze_term.setText(String.format(getString(R.string.minute), snoozeTermValue));
				}
				alarmInfo.setSnoozeMinutes(Integer.parseInt(snoozeTermValues[item]));
				dialog.dismiss();
			}
		});
		snoozeDialog = snoozeBuilder.create();
	}

	private void createDismissDialog(int selectedIndex) {
		AlertDialog.Builder dismissBuilder = new AlertDialog.Builder(this);
		dismissBuilder.setTitle(R.string.dismiss_method);
		// The list comes from the same array resource as dismissTypes, so which indexes
		// dismissValues in step with the shown items.
		dismissBuilder.setSingleChoiceItems(R.array.dismiss_method_types, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tv_dismiss_method.setText(dismissTypes[which]);
				alarmInfo.setDismissMethod(dismissValues[which]);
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
				}
				dialog.dismiss();
			}
		});
		dismissDialog = dismissBuilder.create();
	}

	private void createSpeechDialog(int selectedIndex) {
		AlertDialog.Builder speechBuilder = new AlertDialog.Builder(this);
		speechBuilder.setTitle(R.string.speech);
		// Picking a category writes it to alarmInfo and the label at once; nothing is stored until
		// OK.
		speechBuilder.setSingleChoiceItems(speechDBCategories, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tv_dismiss_speech.setText(speechDBCategories[which]);
				alarmInfo.setSpeech(speechDBCategories[which]);
				dialog.dismiss();
			}
		});
		speechDialog = speechBuilder.create();
	}

	private void createBgImageDialog() {
		bgImageDialog = new BgImageDialog(this);
		bgImageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// リスナーを登録
		bgImageDialog.setOnClickListener(new BgImageDialog.BtnListener() {
			@Override
			public void onCameraBtnClick(BgImageDialog dialog) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Captured photos go into an EarlyBirdAlarm folder on external storage, created on
				// first use.
				File exportDir = new File(Environment.getExternalStorageDirectory(), "EarlyBirdAlarm");
				if (!exportDir.exists()) {
					exportDir.mkdirs();
				}
				// The current time in milliseconds gives each capture its own file name, e.g.
				// BG_<millis>.jpg, so earlier photos are not overwritten.
				String url = "BG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				File dstFile = new File(exportDir, url);
				mImageCaptureUri = Uri.fromFile(dstFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				// Request codes are resource ids, matched against the same ids in
				// onActivityResult.
				startActivityForResult(intent, R.id.req_code_take_photo);
			}

			@Override
			public void onGalleryBtnClick(BgImageDialog dialog) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
				startActivityForResult(intent, R.id.req_code_select_photo);
			}

			@Override
			public void onDeleteBtnClick(BgImageDialog dialog) {
				alarmInfo.setBgImage(Uri.parse(""));
				iv_bg_image.setImageURI(alarmInfo.getBgImage());
			}
		});
	}

	private void initJogWheel() {
		// The wheel's maximum is set one above TIME_MAX.
		jw_time.setMaxPosition(TIME_MAX + 1);
		jw_time.setPosition(0);
		jw_time.setOnJogMovedListener(new JogWheelView.OnJogMovedListener() {
			@Override
			public boolean OnJogMoved(JogWheelView jogWheel) {
				// Only while stopped does turning the wheel redraw the time, always in whole
				// minutes, e.g. position 45 shows 045:00 and resets sec_1 and sec_2 to 0.
				if (tb_start_stop.isChecked() == false) {
					setTimeImages(jogWheel.getPosition() * 60);
				}
				return false;
			}
		});
	}

	private void initDisplayRunnable() {
		displayRunnable = new Runnable() {
			@Override
			public void run() {
				// While the timer runs, each tick refreshes scheduledCal from the service, redraws
				// the countdown and advances the wheel animation.
				if (alarmInfo.enabled()) {
					loadPendingTime();
					setToCurrentTime();
					jw_time.rotate();
				}

				// Reposts even when the timer is stopped, so the loop keeps checking enabled until
				// onPause removes it.
				handler.postDelayed(displayRunnable, 100);
			}
		};
	}

	private void setToZero() {
		setTimeImages(0);
		// The wheel is left alone while the user is touching it, so a drag is not fought by the
		// code.
		if (!jw_time.isPressed()) {
			jw_time.setPosition(0);
		}
	}

	/**
	 * Returns true only when the service is connected and has a pending alarm for the nap timer;
	 * otherwise scheduledCal keeps its previous value.
	 */
	private boolean loadPendingTime() {
		boolean pending = false;
		AlarmClockService clock = service.clock();
		if (clock != null) {
			AlarmTime time = clock.pendingAlarm(DbContract.NAP_TIMER_ID);
			if (time != null) {
				scheduledCal = time.calendar();
			}
			pending = (time != null);
		}
		return pending;
	}

	/**
	 * Draws nothing once the scheduled time has passed; e.g. 90,500 ms remaining truncates to 90
	 * s, shows 001:30 and puts the wheel at position 1.
	 */
	private void setToCurrentTime() {
		Calendar cal = Calendar.getInstance();
		if (cal.before(scheduledCal)) {
			long secs = (scheduledCal.getTimeInMillis() - cal.getTimeInMillis()) / 1000;
			long remainMins = secs / 60;
			setTimeImages(secs);
			if (remainMins < 0) {
				remainMins = 0;
			}
			if (!jw_time.isPressed()) {
				jw_time.setPosition((int) remainMins);
			}
		}
	}

	private void initSlidingDrawer() {
		slider = (SlidingDrawer) findViewById(R.id.sd_slider);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open settings drawer first and leaves the activity only when it is
		// already closed.
		if (slider.isOpened()) {
			slider.animateClose();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 「設定」ボタン
			case R.id.btn_settings:
				// 現在稼動中であれば編集無効
				if (tb_start_stop.isChecked()) {
					Toast.makeText(NapTimerActivity.this, getString(R.string.not_timer_setting), Toast.LENGTH_SHORT).show();
				} else {
					// Re-reading the stored alarm discards any unconfirmed edits left in alarmInfo
					// before the drawer opens at the top.
					alarmInfo = alarmInfoDao.readAlarmInfo(DbContract.NAP_TIMER_ID, irregularDayDao);
					initAlarmItem(alarmInfo);
					ScrollView sv = (ScrollView) slider.getContent().findViewById(R.id.sv_container);
					sv.scrollTo(0, 0);
					slider.animateOpen();
				}
				break;
			// 「起動・停止」ボタン
			case R.id.tb_start_stop:
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_start_stop);
				// The decision uses the stored enabled flag, not the toggle, which has already
				// flipped when onClick runs; that is why the invalid case sets it back to false.
				alarmInfo = alarmInfoDao.readAlarmInfo(DbContract.NAP_TIMER_ID, irregularDayDao);
				if (!alarmInfo.enabled()) {
					// 時間が入力されていなければ無効
					if (jw_time.getPosition() == 0) {
						Toast.makeText(NapTimerActivity.this, getString(R.string.invalid_time), Toast.LENGTH_SHORT).show();
						btn.setChecked(false);
					} else {
						// Target is now plus the shown minutes and seconds, e.g. 13:50:40 with
						// wheel 25 and 00 seconds gives 14:15:40, stored as hour, minute and
						// second only.
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MINUTE, jw_time.getPosition());
						cal.add(Calendar.SECOND, sec_1 * 10 + sec_2);
						alarmInfo.setTime(new AlarmTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
						// The alarm is written with its new time before scheduleAlarm is called
						// for its id.
						alarmInfoDao.writeAlarmInfo(alarmInfo.getAlarmId(), alarmInfo, true);
						service.scheduleAlarm(alarmInfo.getAlarmId());
						btn.setChecked(true);
						alarmInfo.setEnabled(true);
						jw_time.setEnabled(true);
					}
				} else {
					// After unscheduling, the pending check decides the toggle: if the nap timer's
					// alarm is still pending, the timer stays shown as running.
					service.unscheduleAlarmIfNotSnoozing(alarmInfo.getAlarmId());
					boolean timerEnabled = loadPendingTime();
					btn.setChecked(timerEnabled);
					if (timerEnabled == false) {
						alarmInfo.setEnabled(false);
						jw_time.setEnabled(false);
					}
				}
				break;
			case R.id.iv_bg_image:
				if (bgImageDialog == null) {
					createBgImageDialog();
				}
				bgImageDialog.show();
				break;
		// 設定編集View「OK」ボタン
			case R.id.btn_setting_ok:
				// OK requires sound or vibration; a Barcode dismiss also needs a barcode name
				// other than "None", and a Speech dismiss a non-empty speech category.
				if (!cb_sound.isChecked() && !cb_vibration.isChecked()) {
					Toast.makeText(NapTimerActivity.this, R.string.choice_sound_vibration, Toast.LENGTH_SHORT).show();
				} else if (alarmInfo.getDismissMethod().equals("Barcode") && alarmInfo.getBarcodeName().equals("None")) {
					Toast.makeText(NapTimerActivity.this, R.string.setup_barcode, Toast.LENGTH_SHORT).show();
				} else if (alarmInfo.getDismissMethod().equals("Speech") && alarmInfo.getSpeech().equals("")) {
					Toast.makeText(NapTimerActivity.this, R.string.setup_speech, Toast.LENGTH_SHORT).show();
				} else {
					alarmInfo.setVibrate(cb_vibration.isChecked());
					alarmInfo.setSound(cb_sound.isChecked());
					alarmInfo.setFadeIn(cb_fadein.isChecked());
					alarmInfo.setVolume(sb_volume.getProgress());
					alarmInfo.setWeather(cb_weather.isChecked());
					alarmInfo.setSchedule(cb_schedule.isChecked());
					alarmInfo.setBgImageStretch(cb_bg_image_stretch.isChecked());
					writeAlarm(alarmInfo); // DB書き込み
					slider.animateClose();
				}
				break;
		// 設定編集View「キャンセル」ボタン
			case R.id.btn_setting_cancel:
				slider.animateClose();
				break;
		// 着信音選択ダイアログを表示
			case R.id.ll_ring:
				if (mediaPickerDialog == null) {
					createMediaPickerDialog();
				}
				mediaPickerDialog.setSelectedName(alarmInfo.getToneName());
				mediaPickerDialog.show();
				break;
		// スヌーズ選択ダイアログを表示
			case R.id.ll_snooze_term:
				int snoozeSelectedIndex;
				// Finds the current snooze minutes among snoozeTermValues by numeric comparison.
				for (snoozeSelectedIndex = 0; snoozeSelectedIndex < snoozeTermTypes.length; snoozeSelectedIndex++) {
					if (alarmInfo.getSnoozeMinutes() == Integer.parseInt(snoozeTermValues[snoozeSelectedIndex])) {
						break;
					}
				}
				if (snoozeDialog == null) {
					createSnoozeDialog(snoozeSelectedIndex);
				}
				// The dialog is created once, so its checked row is set to the current value on
				// every opening.
				snoozeDialog.getListView().setItemChecked(snoozeSelectedIndex, true);
				snoozeDialog.show();
				break;
		// 解除方法選択ダイアログを表示
			case R.id.rb_dismiss_method:
				int selectedIndex;
				for (selectedIndex = 0; selectedIndex < dismissValues.length; selectedIndex++) {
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
		// バーコード/QR Code読取画面を表示
			case R.id.rb_dismiss_barcode:
				Intent intent = new Intent(NapTimerActivity.this, CaptureActivity.class);
				// The source ordinal tells CaptureActivity that it was opened from the settings
				// screen.
				intent.putExtra("INTENT_SOURCE", CaptureActivity.Source.SETTING.ordinal());
				startActivityForResult(intent, R.id.req_code_barcode);
				break;
		// 音声認識例文選択ダイアログを表示
			case R.id.rb_dismiss_speech:
				for (selectedIndex = 0; selectedIndex < speechDBCategories.length; selectedIndex++) {
					if (alarmInfo.getSpeech().equals(speechDBCategories[selectedIndex])) {
						break;
					}
				}
				if (speechDialog == null) {
					createSpeechDialog(selectedIndex);
				}
				speechDialog.getListView().setItemChecked(selectedIndex, true);
				speechDialog.show();
				break;
			case R.id.cb_stretch:
				if (cb_bg_image_stretch.isChecked()) {
					iv_bg_image.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					iv_bg_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				break;
		// 画像回転ボタン
			case R.id.btn_rotate:
				// Each press adds a quarter turn and wraps, e.g. 3 becomes 0, then the preview is
				// reloaded at the new rotation.
				int rotateCount = (alarmInfo.getBgImageRotate() + 1) % 4;
				alarmInfo.setBgImageRotate(rotateCount);
				Bitmap bmp = BitmapUtils.loadRotatedBitmap(this, alarmInfo.getBgImage(), 8, rotateCount);
				iv_bg_image.setImageBitmap(bmp);
				break;
		}
	}

	// アラーム設定情報をDB書き込み
	public void writeAlarm(AlarmInfo info) {
		AlarmInfo orgAlarmInfo = alarmInfoDao.readAlarmInfo(info.getAlarmId(), irregularDayDao);
		if (orgAlarmInfo != null && !orgAlarmInfo.equals(info)) {
			boolean timeChanged = !orgAlarmInfo.getTime().equals(info.getTime());
			alarmInfoDao.writeAlarmInfo(info.getAlarmId(), info, timeChanged);
		}
	}

	private void initNumberResourceIds() {
		Resources res = getResources();
		for (int i = 0; i < numberResIds.length; i++) {
			// Drawables are looked up by name, e.g. nap_time_7 and time_number_7 for digit 7;
			// getIdentifier returns 0 for a missing name.
			numberResIds[i] = res.getIdentifier("nap_time_" + i, "drawable", getPackageName());
			smallNumberResIds[i] = res.getIdentifier("time_number_" + i, "drawable", getPackageName());
		}
	}

	/**
	 * Splits seconds into three minute digits and two second digits, e.g. 7200 gives 120 minutes:
	 * 1, 2, 0 and 00; it also updates sec_1 and sec_2 as a side effect.
	 */
	private void setTimeImages(long secs) {
		long remainMins = secs / 60;
		long remainSecs = secs % 60;
		int min_1 = (int) (remainMins / 100);
		remainMins -= min_1 * 100;
		int min_2 = (int) (remainMins / 10);
		remainMins -= min_2 * 10;
		int min_3 = (int) remainMins;
		sec_1 = (int) (remainSecs / 10);
		sec_2 = (int) (remainSecs - sec_1 * 10);

		// The % 10 keeps every index within 0-9, so a minute count over 999 shows only its low
		// three digits.
		iv_min_1.setImageResource(numberResIds[min_1 % 10]);
		iv_min_2.setImageResource(numberResIds[min_2 % 10]);
		iv_min_3.setImageResource(numberResIds[min_3 % 10]);
		iv_sec_1.setImageResource(smallNumberResIds[sec_1 % 10]);
		iv_sec_2.setImageResource(smallNumberResIds[sec_2 % 10]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// バーコード/QR Code読取・結果
			case R.id.req_code_barcode:
				if (resultCode == RESULT_OK) {
					// A blank name falls back to the "noname" text, but a blank value is treated
					// as cancelled and leaves the stored barcode unchanged.
					String barcodeName = data.getStringExtra("INTENT_BARCODE_NAME");
					String barcodeValue = data.getStringExtra("INTENT_BARCODE_VALUE");
					if (barcodeName.trim().equals("")) {
						barcodeName = getString(R.string.noname);
					}
					if (barcodeValue.trim().equals("")) {
						Toast.makeText(NapTimerActivity.this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
					} else {
						alarmInfo.setBarcode(barcodeName, barcodeValue);
						tv_dismiss_barcode.setText(barcodeName);
					}
				}
				break;
			case R.id.req_code_select_photo:
				if (resultCode == RESULT_OK) {
					// A new gallery image resets the rotation to 0; an OutOfMemoryError while
					// loading is logged and shown instead of crashing.
					Uri selectedImage = data.getData();
					try {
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
						// The camera result is read from the file URI chosen before launch, not
						// from the returned Intent.
						if (alarmInfo != null && mImageCaptureUri != null) {
							alarmInfo.setBgImage(mImageCaptureUri);
							alarmInfo.setBgImageRotate(0);
						}
						iv_bg_image.setImageBitmap(BitmapUtils.loadBitmapFromUri(this, mImageCaptureUri, 8));
					} catch (OutOfMemoryError e) {
						Log.w("EarlyBirdAlarm", e.toString());
						Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
		// The base class still receives every result after this activity has handled its own
		// request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
