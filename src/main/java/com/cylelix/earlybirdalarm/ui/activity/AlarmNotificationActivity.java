/*
 * Shows the ringing-alarm screen over the lock screen, with a ticking image clock, the day's
 * schedules, optional weather, and the current alarm's dismiss and snooze controls. onCreate binds
 * the notification service and looks up the views. onResume disables the keyguard, starts a
 * once-a-second clock tick, asks the service for the current alarm through redraw, and, when
 * location access is on, starts a worker thread that turns location fixes into weather. Fixes go
 * from locationListener to ltwHandler on the worker, which stores the result in the shared weather
 * field and signals the main-thread handler to display it. Dismissing acknowledges the alarm in
 * the service and redraws; onPause stops the tick, the worker looper and location updates.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.Scheduler;
import com.cylelix.earlybirdalarm.ad.AdHelper;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.database.model.Sentence;
import com.cylelix.earlybirdalarm.model.Schedule;
import com.cylelix.earlybirdalarm.model.Weather;
import com.cylelix.earlybirdalarm.play.analytics.TrackerManager;
import com.cylelix.earlybirdalarm.service.NotificationService;
import com.cylelix.earlybirdalarm.service.NotificationServiceBinder;
import com.cylelix.earlybirdalarm.ui.dialog.SpeechDialog;
import com.cylelix.earlybirdalarm.util.BitmapUtils;
import com.cylelix.earlybirdalarm.util.GeoToWeather;
import com.cylelix.earlybirdalarm.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AlarmNotificationActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG_KEYGUARD = "EarlyBird Keyguard";
	private AlarmInfo alarmInfo;
	private Resources resources;
	private Handler mHandler;
	private Runnable timeRunnable;
	private ArrayList<Schedule> scheduleList;
	private NotificationServiceBinder notifyService;
	private String[] weekIndexToStr;
	private String[] strWeeks;
	private Weather weather;
	private GeoToWeather gtw = new GeoToWeather();
	private LocationManager locManager;
	private LocationToWeatherThread weatherThread;
	private Handler ltwHandler;
	private Scheduler scheduler;
	private KeyguardManager.KeyguardLock screenLock;
	private Cursor sentenceCursor;

	private ImageView ivBgImage;
	private TextView tvAlarmName;
	private TextView tvAlarmTime;
	private TextView tvSchedule;
	private TextView tvDate;
	private TextView tvTemperature;
	private ImageView ivWeather;
	private Button btnDismiss;
	private Button btnSnooze;

	private LinearLayout llWeather;

	private ViewGroup vgHeader;
	private ViewGroup vgFooter;

	private AdHelper mAdHelper;
	private static final String KEY_LAT = "LAT";
	private static final String KEY_LON = "LON";
	/**
	 * Maps a weather state string to one of four icon drawables (cloudy, rainy, snow, sunny); a
	 * state not listed here gets no icon.
	 */
	private static final HashMap<String, Integer> weatherIconTable;

	static {
		weatherIconTable = new HashMap<String, Integer>();
		weatherIconTable.put("Cloudy", R.drawable.weather_cloudy);
		weatherIconTable.put("Dust", R.drawable.weather_cloudy);
		weatherIconTable.put("Fog", R.drawable.weather_cloudy);
		weatherIconTable.put("Haze", R.drawable.weather_cloudy);
		weatherIconTable.put("Mist", R.drawable.weather_cloudy);
		weatherIconTable.put("Mostly Cloudy", R.drawable.weather_cloudy);
		weatherIconTable.put("Partly Cloudy", R.drawable.weather_cloudy);
		weatherIconTable.put("Smoke", R.drawable.weather_cloudy);
		weatherIconTable.put("Chance Of Rain", R.drawable.weather_rainy);
		weatherIconTable.put("Chance Of Storm", R.drawable.weather_rainy);
		weatherIconTable.put("Chance Of Tstorm", R.drawable.weather_rainy);
		weatherIconTable.put("Rain", R.drawable.weather_rainy);
		weatherIconTable.put("Storm", R.drawable.weather_rainy);
		weatherIconTable.put("Thunderstorm", R.drawable.weather_rainy);
		weatherIconTable.put("Chance Of Snow", R.drawable.weather_snow);
		weatherIconTable.put("Flurries", R.drawable.weather_snow);
		weatherIconTable.put("Icy", R.drawable.weather_snow);
		weatherIconTable.put("Sleet", R.drawable.weather_snow);
		weatherIconTable.put("Snow", R.drawable.weather_snow);
		weatherIconTable.put("Chance Of Snow", R.drawable.weather_snow);
		weatherIconTable.put("Mostly Sunny", R.drawable.weather_sunny);
		weatherIconTable.put("Sunny", R.drawable.weather_sunny);
	}

	/**
	 * Runs on the main thread, through handler, after the worker has stored a result. A null
	 * argument changes nothing, and a state missing from the table leaves both the icon and the
	 * temperature text as they were.
	 */
	private void displayWeatherInfo(Weather w) {
		if (w != null) {
			if (weatherIconTable.containsKey(weather.m_sCurrentState)) {
				int weatherIcon = weatherIconTable.get(weather.m_sCurrentState);
				ivWeather.setImageResource(weatherIcon);
				// Shows both scales side by side; for example, 21 and 70 give "21'C 70'F".
				tvTemperature.setText(w.m_nTempC + "'C " + w.m_nTempF + "'F");
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Same fade as on entry in onCreate; the keyguard disabled in onResume is restored as the
		// screen closes.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		screenLock.reenableKeyguard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		setContentView(R.layout.activity_notification);

		resources = getResources();

		// Bound here and unbound in onDestroy; redraw and every click path go through this binder,
		// so it must exist before onResume runs.
		notifyService = new NotificationServiceBinder(getApplicationContext());
		notifyService.bind();

		// One keyguard lock serves the whole activity life: onResume disables it, and finish and
		// onDestroy re-enable it.
		screenLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock(TAG_KEYGUARD);

		// Both arrays are indexed by DAY_OF_WEEK - 1 in setTime, so each needs seven entries
		// starting with Sunday.
		weekIndexToStr = resources.getStringArray(R.array.short_week_names);
		strWeeks = resources.getStringArray(R.array.lower_week_names);

		mHandler = new Handler();
		// Draws the current time, then reposts itself 1000 ms later on the main-thread handler, so
		// the chain keeps ticking until onPause removes it.
		timeRunnable = new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				setTime(cal);
				mHandler.postDelayed(timeRunnable, 1000);
			}
		};

		ivBgImage = (ImageView) findViewById(R.id.iv_bg_image);
		tvAlarmName = (TextView) findViewById(R.id.tv_alarm_name);
		tvAlarmTime = (TextView) findViewById(R.id.tv_alarm_time);

		tvTemperature = (TextView) findViewById(R.id.tv_temperature);
		ivWeather = (ImageView) findViewById(R.id.iv_weather);

		btnDismiss = (Button) findViewById(R.id.btn_dismiss);
		btnSnooze = (Button) findViewById(R.id.btn_snooze);

		vgHeader = (ViewGroup) findViewById(R.id.vg_header);
		vgFooter = (ViewGroup) findViewById(R.id.vg_footer);

		tvSchedule = (TextView) findViewById(R.id.tv_schedule);

		llWeather = (LinearLayout) findViewById(R.id.ll_weather);

		// Needs tvSchedule, so it has to run after the view lookups above.
		initSchedule();
		
		mAdHelper = AdHelper.newInstance(this);

		TrackerManager.screen(TrackerManager.getScreenName(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with reenableKeyguard in finish and onDestroy so the alarm shows over the lock
		// screen.
		screenLock.disableKeyguard();

		// The first tick runs at once, so the clock is filled in before the first one-second delay
		// passes.
		mHandler.post(timeRunnable);

		// Asks the service again on every resume, because the current alarm may have changed while
		// the screen was paused.
		redraw();

		// As on the clock screen: a new weather thread on each resume, since onPause quits it.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_ACCESS_LOCATION", false)) {
			new LocationToWeatherThread().start();
			// Must follow the thread start: initLocationManager can push the last known fix
			// through the listener immediately, and the listener posts to ltwHandler.
			initLocationManager();
		}

		// Each lifecycle hook forwards to the ad helper only when one was created in onCreate.
		if (mAdHelper != null) {
			mAdHelper.resume();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent for the running screen only needs the current alarm fetched and shown
		// again; the views and the clock tick already exist.
		redraw();
	}

	@Override
	protected void onPause() {
		if (mAdHelper != null) {
			mAdHelper.pause();
		}

		super.onPause();
		// Stops the one-second chain started in onResume; without this it would keep redrawing
		// while the screen is hidden.
		mHandler.removeCallbacks(timeRunnable);

		try {
			if (ltwHandler != null) {
				// Quitting the worker's looper ends that thread and drops any fix still queued;
				// the next onResume starts a fresh thread.
				Looper looper = ltwHandler.getLooper();
				if (looper != null) {
					looper.quit();
				}
			}
		} catch (NullPointerException e) {
			Logger.e(e);
		}
		if (locManager != null) {
			// Stops further fixes, which would otherwise be posted to a handler whose looper has
			// just quit.
			locManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAdHelper != null) {
			mAdHelper.destroy();
		}

		super.onDestroy();
		// Releases the binding made in onCreate.
		notifyService.unbind();
		// Also when the activity goes without finish(), so the lock screen is not left disabled.
		screenLock.reenableKeyguard();
	}

	/**
	 * Packs each fix's latitude and longitude into a bundle under KEY_LAT and KEY_LON and hands it
	 * to the worker, so the weather lookup itself stays off the main thread. The location manager
	 * calls this, and so does initLocationManager once for the last known fix.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Bundle data = new Bundle();
			data.putDouble(KEY_LAT, location.getLatitude());
			data.putDouble(KEY_LON, location.getLongitude());

			// LocationToWeatherThread.start returns only once ltwHandler is set on its looper.
			Message msg = ltwHandler.obtainMessage();

			msg.setData(data);
			ltwHandler.sendMessage(msg);

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * Worker thread for weather lookups. Its handler receives coordinate bundles, calls
	 * gtw.getWeather, stores the result in the shared weather field and pings the main-thread
	 * handler.
	 */
	class LocationToWeatherThread extends HandlerThread {
		LocationToWeatherThread() {
			super("LocationToWeatherThread");
		}

		/**
		 * Installs ltwHandler on this thread's looper before returning, so that a location fix
		 * handed on right after finds it.
		 */
		@Override
		public void start() {
			super.start();
			// HandlerThread.getLooper waits until the new thread has prepared its looper, which is
			// why the handler can be built right after super.start.
			ltwHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					// This write to the shared field is read on the main thread by handler after
					// the message below arrives; the message carries no data of its own.
					weather = gtw.getWeather(data.getDouble(KEY_LAT), data.getDouble(KEY_LON));
					handler.sendMessage(handler.obtainMessage());
				}
			};
		}
	}

	/**
	 * Created on the main thread, so displayWeatherInfo runs there, where the weather views may be
	 * touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			displayWeatherInfo(weather);
		}
	};

	/**
	 * Asks for the best enabled provider with no accuracy or power demands. If none is enabled,
	 * nothing is requested and no weather is shown.
	 */
	private void initLocationManager() {
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

		String provider = locManager.getBestProvider(criteria, true);
		if (provider != null) {
			Location location = locManager.getLastKnownLocation(provider);

			if (location != null) {
				// The last known fix takes the listener's path, so its weather lookup also runs on
				// the worker thread and not on the main thread.
				locationListener.onLocationChanged(location);
			}
			// Requests updates no more often than every 300000 ms (five minutes) and after 1000 m
			// of movement.
			locManager.requestLocationUpdates(provider, 300000, 1000, locationListener);
		}
	}

	/**
	 * Loads the day's schedules once per creation. With none, a placeholder text is shown instead
	 * and showNextSchedule never advances.
	 */
	private void initSchedule() {
		scheduler = new Scheduler(this);
		scheduleList = scheduler.getScheduleInADay();

		if (scheduleList.size() > 0) {
			showSchedule();
			showNextSchedule();
		} else {
			tvSchedule.setText(getString(R.string.no_schedule));
		}
	}

	private void showSchedule() {
		findViewById(R.id.vg_schedule).setVisibility(View.VISIBLE);
	}

	private void hideSchedule() {
		findViewById(R.id.vg_schedule).setVisibility(View.GONE);
	}

	/**
	 * Starts at -1 so that the first showNextSchedule call lands on index 0.
	 */
	private int currentScheduleIndex = -1;

	/**
	 * Cycles through the list. With three schedules the index goes from -1 to 0, 1, 2, then 3 % 3
	 * wraps it back to 0. An empty list leaves the text unchanged.
	 */
	public void showNextSchedule() {
		if (scheduleList.size() > 0) {
			currentScheduleIndex++;
			currentScheduleIndex %= scheduleList.size();
			tvSchedule.setText(scheduleList.get(currentScheduleIndex).toString(this));
		}
	}

	/**
	 * Turns each digit of the formatted time into a drawable name and looks it up by name, so a
	 * clock_number_ and a clock_sec_number_ drawable must exist for every digit that can occur.
	 * For "07:05:09" the lookups are clock_number_0, clock_number_7, clock_number_0,
	 * clock_number_5, clock_sec_number_0 and clock_sec_number_9.
	 */
	public void setTime(Calendar cal) {
		// Fixed 24-hour HH:mm:ss in ASCII digits whatever the locale, so characters 0,1,3,4,6,7 are
		// always the digits and 2,5 the colons; e.g. "07:05:09".
		String timeStr = String.format(Locale.US, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives an array index from 0 to
		// 6.
		String weekStr = strWeeks[cal.get(Calendar.DAY_OF_WEEK) - 1];
		// Calendar months are zero-based, hence the +1; the week name from strWeeks is placed in
		// parentheses after year, month and day.
		String dateStr = String.format("%d. %d. %d (%s)", cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), weekStr);

		int img_hour_1_id = resources.getIdentifier("clock_number_" + timeStr.charAt(0), "drawable",
				getPackageName());
		int img_hour_2_id = resources.getIdentifier("clock_number_" + timeStr.charAt(1), "drawable",
				getPackageName());
		int img_min_1_id = resources.getIdentifier("clock_number_" + timeStr.charAt(3), "drawable",
				getPackageName());
		int img_min_2_id = resources.getIdentifier("clock_number_" + timeStr.charAt(4), "drawable",
				getPackageName());
		int img_sec_1_id = resources.getIdentifier("clock_sec_number_" + timeStr.charAt(6),
				"drawable", getPackageName());
		int img_sec_2_id = resources.getIdentifier("clock_sec_number_" + timeStr.charAt(7),
				"drawable", getPackageName());
		int img_am_pm_id = R.drawable.clock_am;

		// Hours 12 to 23 select the PM image and 0 to 11 the AM image. The hour digits stay in
		// 24-hour form, so 15:00 shows the digits 1 and 5 with PM.
		if (Integer.parseInt(timeStr.substring(0, 2)) >= 12) {
			img_am_pm_id = R.drawable.clock_pm;
		}

		int img_week_id = resources.getIdentifier("clock_week_"
				+ weekIndexToStr[cal.get(Calendar.DAY_OF_WEEK) - 1], "drawable", getPackageName());

		// The views are looked up again on each one-second tick.
		ImageView iv_hour_1 = (ImageView) findViewById(R.id.iv_hour_1);
		ImageView iv_hour_2 = (ImageView) findViewById(R.id.iv_hour_2);
		ImageView iv_min_1 = (ImageView) findViewById(R.id.iv_min_1);
		ImageView iv_min_2 = (ImageView) findViewById(R.id.iv_min_2);
		ImageView iv_sec_1 = (ImageView) findViewById(R.id.iv_sec_1);
		ImageView iv_sec_2 = (ImageView) findViewById(R.id.iv_sec_2);
		ImageView iv_am_pm = (ImageView) findViewById(R.id.iv_am_pm);
		ImageView iv_week = (ImageView) findViewById(R.id.iv_week);
		tvDate = (TextView) findViewById(R.id.tv_date);

		iv_hour_1.setImageDrawable(resources.getDrawable(img_hour_1_id));
		iv_hour_2.setImageDrawable(resources.getDrawable(img_hour_2_id));
		iv_min_1.setImageDrawable(resources.getDrawable(img_min_1_id));
		iv_min_2.setImageDrawable(resources.getDrawable(img_min_2_id));
		iv_sec_1.setImageDrawable(resources.getDrawable(img_sec_1_id));
		iv_sec_2.setImageDrawable(resources.getDrawable(img_sec_2_id));
		iv_am_pm.setImageDrawable(resources.getDrawable(img_am_pm_id));
		iv_week.setImageDrawable(resources.getDrawable(img_week_id));
		tvDate.setText(dateStr);
	}

	/**
	 * Gets the current alarm from the service through the binder callback. With no alarm, the
	 * controls, name and time are hidden and only the clock with a background remains. Otherwise
	 * the alarm is read from the database, and its background, snooze button, weather, schedule,
	 * name, time and dismiss label are applied.
	 */
	private void redraw() {
		notifyService.call(new NotificationServiceBinder.ServiceCallback() {

			@Override
			public void run(NotificationService service) {
				long alarmId;
				try {
					alarmId = service.currentAlarmId();
				} catch (NotificationService.NoAlarmsException e) {
					vgFooter.setVisibility(View.INVISIBLE);
					btnDismiss.setVisibility(View.GONE);
					btnSnooze.setVisibility(View.GONE);
					tvAlarmName.setVisibility(View.GONE);
					tvAlarmTime.setVisibility(View.GONE);

					// An image already set is kept, so the last alarm's background stays after the
					// final alarm is dismissed.
					if (ivBgImage.getDrawable() == null) {
						ivBgImage.setImageResource(R.drawable.clock_background);
					}

					return;
				}

				// Stretches by default; FIT_CENTER below is chosen only for a custom image with
				// stretching turned off.
				ivBgImage.setScaleType(ImageView.ScaleType.FIT_XY);

				alarmInfo = alarmInfoDao.readAlarmInfo(alarmId, irregularDayDao);

				Uri bg_image_url = alarmInfo.getBgImage();

				// A null or empty image URI falls back to the built-in background.
				if (bg_image_url != null && bg_image_url.toString().length() > 0) {
					if (!alarmInfo.getBgImageStretch()) {
						ivBgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					int rotateCount = alarmInfo.getBgImageRotate();

					try {
						// Loads the image rotated by rotateCount steps. A null result or an
						// OutOfMemoryError falls back to the built-in background, so a failed load
						// still shows an image.
						Bitmap bmp = BitmapUtils.loadRotatedBitmap(AlarmNotificationActivity.this,
								bg_image_url, 1, rotateCount);
						if (bmp != null) {
							ivBgImage.setImageBitmap(bmp);
						} else {
							ivBgImage.setImageResource(R.drawable.clock_background);
						}
					} catch (java.lang.OutOfMemoryError e) {
						// Just handle a failure of loading bitmap
						ivBgImage.setImageResource(R.drawable.clock_background);
					}
				} else {
					ivBgImage.setImageResource(R.drawable.clock_background);
				}

				// Snooze is shown for any nonzero minutes, but onClick acts on it only when the
				// minutes are above zero.
				if (alarmInfo.getSnoozeMinutes() != 0) {
					btnSnooze.setVisibility(View.VISIBLE);
				} else {
					btnSnooze.setVisibility(View.GONE);
				}

				if (alarmInfo.getWeather()) {
					llWeather.setVisibility(View.VISIBLE);
				} else {
					llWeather.setVisibility(View.GONE);
				}

				if (alarmInfo.getSchedule()) {
					showSchedule();
				} else {
					hideSchedule();
				}

				tvAlarmName.setVisibility(View.VISIBLE);
				tvAlarmName.setText(alarmInfo.getName());

				tvAlarmTime.setVisibility(View.VISIBLE);
				tvAlarmTime.setText(alarmInfo.getTime().toString());

				// "Default" keeps the plain label; any other method is appended in parentheses, so
				// "Speech" gives the dismiss string followed by " (Speech)".
				String dismissMethod = "";

				if (!alarmInfo.getDismissMethod().equals("Default")) {
					dismissMethod = " (" + alarmInfo.getDismissMethod() + ")";
				}

				btnDismiss.setVisibility(View.VISIBLE);
				vgFooter.setVisibility(View.VISIBLE);
				btnDismiss.setText(getString(R.string.btn_dismiss) + dismissMethod);
			}

		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_next_schedule:
				TrackerManager.event(TrackerManager.getScreenName(this), "Notification", "NextSchedule");
				showNextSchedule();
				break;
			case R.id.btn_snooze:
				TrackerManager.event(TrackerManager.getScreenName(this), "Notification", "Snooze");
				// Snooze passes its minutes to the service and closes the screen. The dismiss
				// paths pass 0 and stay open to redraw for any further alarm.
				if (alarmInfo.getSnoozeMinutes() > 0) {
					notifyService.acknowledgeCurrentNotification(alarmInfo.getSnoozeMinutes());
					finish();
				}
				break;
			case R.id.btn_dismiss:
				TrackerManager.event(TrackerManager.getScreenName(this), "Notification", "Dismiss");

				// Chooses the path by the method string: "Barcode" opens the scanner and waits for
				// onActivityResult, "Speech" opens a dialog, and any other value dismisses at
				// once.
				String dismissMethod = alarmInfo.getDismissMethod();
				if (dismissMethod.equals("Barcode")) {
					TrackerManager.event(TrackerManager.getScreenName(this), "Notification", "Dismiss",
							"Barcode");
					Intent intent = new Intent(this, CaptureActivity.class);
					// The scanner receives the expected barcode name and value to compare against;
					// its result returns under R.id.req_code_barcode.
					intent.putExtra("INTENT_SOURCE", CaptureActivity.Source.ALARM.ordinal());
					intent.putExtra("INTENT_CORRECT_BARCODE_NAME",
							alarmInfo.getBarcodeName());
					intent.putExtra("INTENT_CORRECT_BARCODE_VALUE",
							alarmInfo.getBarcodeValue());
					startActivityForResult(intent, R.id.req_code_barcode);
				} else if (dismissMethod.equals("Speech")) {
					TrackerManager.event(TrackerManager.getScreenName(this), "Notification", "Dismiss",
							"Speech");
					// The dialog's sentences come from the category stored as the alarm's speech
					// setting.
					List<Sentence> sentenceList = sentenceDao.getAllSentenceListByCategory(alarmInfo
							.getSpeech());
					final SpeechDialog dialog = new SpeechDialog(this, sentenceList);
					// OnReady pauses the ringing while the user speaks. Error, failure and cancel
					// resume it. Success acknowledges with 0 minutes and redraws.
					dialog.setOnRecognitionResultsListener(new SpeechDialog.RecognitionResultsListener() {

						@Override
						public void OnReady() {
							notifyService.pauseNotification();
						}

						@Override
						public void OnError() {
							notifyService.resumeNotification();
						}

						@Override
						public void OnFailed() {
							notifyService.resumeNotification();
						}

						@Override
						public void OnSuccess() {
							notifyService.acknowledgeCurrentNotification(0);
							redraw();
						}

						@Override
						public void OnCancel() {
							notifyService.resumeNotification();
						}
					});
					dialog.show();
					break;
				} else {
					// Default
					TrackerManager.event(TrackerManager.getScreenName(this), "Notification", "Dismiss",
							"Default");
					notifyService.acknowledgeCurrentNotification(0);
					redraw();
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case R.id.req_code_barcode:
				// A matching scan dismisses the alarm, then redraw shows the next one or the clock.
				if (resultCode == RESULT_OK) {
					notifyService.acknowledgeCurrentNotification(0);
					redraw();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
