/*
 * Shows a full-screen clock whose digits are images, with a settings drawer and optional weather,
 * today's schedule and brightness control. A main-thread runnable redraws the time once a second
 * by turning the formatted time into drawable names. The drawer's checkboxes and background
 * preview only change fields until OK applies them to the clock views and writes them to the
 * default SharedPreferences. When location access is on, location fixes go to a worker looper
 * thread, which fetches weather and signals a main-thread handler to draw it. onResume starts the
 * tick, weather thread and dock receiver, and onPause stops them again.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.Scheduler;
import com.cylelix.earlybirdalarm.ad.AdHelper;
import com.cylelix.earlybirdalarm.model.Schedule;
import com.cylelix.earlybirdalarm.model.Weather;
import com.cylelix.earlybirdalarm.play.analytics.TrackerManager;
import com.cylelix.earlybirdalarm.ui.dialog.BgImageDialog;
import com.cylelix.earlybirdalarm.util.BitmapUtils;
import com.cylelix.earlybirdalarm.util.GeoToWeather;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

// EarlyBirdAlarm 的时钟界面 Activity，显示和隐藏的设定
public class ClockActivity extends BaseActivity implements View.OnClickListener {

	// 添加全局静态变量用于保存天气对应的图片
	// 与传递过来的字符串进行比较得到
	private static final HashMap<String, Integer> weatherIconTable = new HashMap<String, Integer>();
	static {
		// Keys are compared verbatim with Weather.m_sCurrentState in displayWeatherInfo, so any
		// condition string not listed here leaves the icon and temperature unchanged.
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
		// This key was already put above with the same drawable, so this put replaces the entry
		// with an equal value and the map size does not change.
		weatherIconTable.put("Chance Of Snow", R.drawable.weather_snow);
		weatherIconTable.put("Mostly Sunny", R.drawable.weather_sunny);
		weatherIconTable.put("Sunny", R.drawable.weather_sunny);
	}

	/**
	 * Keys for the saved instance state; they are only written while the settings drawer is open.
	 */
	final private String KEY_CLOCK_SAVED_IS_EDITING = "KEY_CLOCK_SAVED_IS_EDITING";
	final private String KEY_CLOCK_SAVED_CAPTURE_URI = "KEY_CLOCK_SAVED_CAPTURE_URI";
	/**
	 * Digit image views, refilled every second by setTime from the formatted time string.
	 */
	private ImageView iv_hour_1;
	private ImageView iv_hour_2;
	private ImageView iv_min_1;
	private ImageView iv_min_2;
	private ImageView iv_sec_1;
	private ImageView iv_sec_2;
	private ImageView iv_am_pm;
	private ImageView iv_week;
	private TextView tv_date;
	private TextView tv_schedule;
	private TextView tv_temperature;
	private ImageView iv_weather;
	private ImageView iv_background;
	/**
	 * mHandler belongs to the main thread and drives timeRunnable; ltwHandler is created inside
	 * LocationToWeatherThread on its own looper, and its start() returns only once it is there.
	 */
	private Handler mHandler;
	private Handler ltwHandler;
	private Runnable timeRunnable;
	private Resources resources;
	/**
	 * Both arrays are indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0;
	 * weekIndexToStr builds the weekday drawable name and strWeeks goes into the date text.
	 */
	private String[] weekIndexToStr;
	private String[] strWeeks;
	private LinearLayout ll_setting_top;
	private LinearLayout ll_second;
	private LinearLayout ll_weather;
	private RelativeLayout vg_schedule;

	private SlidingDrawer slider;
	private CheckBox cb_clock_date;
	private CheckBox cb_clock_weather;
	private CheckBox cb_clock_schedule;
	private CheckBox cb_clock_seconds;

	private CheckBox cb_bg_image_stretch;
	/**
	 * Background picked in the drawer; it becomes the saved background only when OK writes it to
	 * preferences.
	 */
	private Uri bgImageUri;
	private ImageView iv_bg_image;
	/**
	 * Output file handed to the camera app; onActivityResult reads this field, not the result
	 * intent, to find the photo.
	 */
	private Uri mImageCaptureUri;
	private BgImageDialog bgImageDialog;
	
	private LocationManager locManager;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private GeoToWeather gtw = new GeoToWeather();
	private ArrayList<Schedule> scheduleList;
	private Scheduler scheduler;
	private Weather weather;
	/**
	 * Number of quarter turns applied to the background, kept in 0..3 by the rotate button.
	 */
	private int bgRotateCount = 0;
	private CheckBox cb_dock;
	int snoozeMinutes;
	private AdHelper mAdHelper;
	// 所在位置的经纬度 
	private static final String KEY_LAT = "LAT";
	private static final String KEY_LON = "LON";
	/**
	 * Updates are requested from the main thread in initLocationManager, so this callback runs
	 * there and forwards the coordinates to ltwHandler, which keeps the weather lookup off the UI
	 * thread.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Bundle data = new Bundle();
			data.putDouble(KEY_LAT, location.getLatitude());
			data.putDouble(KEY_LON, location.getLongitude());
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
	 * Starts at -1 so the first showNextSchedule call moves it to 0 and shows the first entry.
	 */
	private int currentScheduleIndex = -1;
	/**
	 * Finger travel in pixels that changes brightness by a full 1.0; kept at least 1 because
	 * onTouchEvent divides by it.
	 */
	private int brightnessHeight = 1;
	// 屏幕亮度
	private float brightness = 0;

	/* 显示天气图片和温度 */
	public void displayWeatherInfo(Weather weatherInfo) {
		// A null weather or a condition missing from weatherIconTable leaves both views as they
		// were; the temperature is only set when an icon is found.
		if (weatherInfo != null) {
			// Picture
			if (weatherIconTable.containsKey(weatherInfo.m_sCurrentState)) {
				// 添加对天气图片的设置
				iv_weather.setImageResource(weatherIconTable.get(weatherInfo.m_sCurrentState));
				// For m_nTempC 20 and m_nTempF 68 the label reads "20'C 68'F".
				tv_temperature.setText(weatherInfo.m_nTempC + "'C " + weatherInfo.m_nTempF + "'F");
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fade-in effect
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_clock);
		resources = getResources();
		// 初始亮度设置为系统亮度
		float defaultBrightness = getSystemScreenBrightness() / 255f;
		setScreenBrightness(defaultBrightness);

		weekIndexToStr = resources.getStringArray(R.array.short_week_names);
		strWeeks = resources.getStringArray(R.array.lower_week_names);

		slider = (SlidingDrawer) findViewById(R.id.sd_slider);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);

		ll_second = (LinearLayout) findViewById(R.id.ll_second);
		ll_weather = (LinearLayout) findViewById(R.id.ll_weather);
		ll_setting_top = (LinearLayout) findViewById(R.id.ll_setting_top);
		iv_weather = (ImageView) findViewById(R.id.iv_weather);
		tv_schedule = (TextView) findViewById(R.id.tv_schedule);
		vg_schedule = (RelativeLayout) findViewById(R.id.vg_schedule);
		tv_date = (TextView) findViewById(R.id.tv_date);

		iv_hour_1 = (ImageView) findViewById(R.id.iv_hour_1);
		iv_hour_2 = (ImageView) findViewById(R.id.iv_hour_2);
		iv_min_1 = (ImageView) findViewById(R.id.iv_min_1);
		iv_min_2 = (ImageView) findViewById(R.id.iv_min_2);
		iv_sec_1 = (ImageView) findViewById(R.id.iv_sec_1);
		iv_sec_2 = (ImageView) findViewById(R.id.iv_sec_2);
		iv_am_pm = (ImageView) findViewById(R.id.iv_am_pm);
		iv_week = (ImageView) findViewById(R.id.iv_week);

		cb_clock_date = (CheckBox) findViewById(R.id.cb_clock_date);
		cb_clock_weather = (CheckBox) findViewById(R.id.cb_clock_weather);
		cb_clock_schedule = (CheckBox) findViewById(R.id.cb_clock_schedule);
		cb_clock_seconds = (CheckBox) findViewById(R.id.cb_clock_seconds);
		cb_dock = (CheckBox) findViewById(R.id.cb_dock);

		iv_background = (ImageView) findViewById(R.id.iv_background);

		iv_bg_image = (ImageView) findViewById(R.id.iv_bg_image);
		cb_bg_image_stretch = (CheckBox) findViewById(R.id.cb_stretch);

		// Needs tv_schedule, so it must run after that view has been looked up.
		initSchedule();

		mHandler = new Handler();
		// Each run reposts itself 1000 ms later, so the chain lasts until onPause removes it;
		// posting it again without removal would double the redraws.
		timeRunnable = new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				setTime(cal);
				mHandler.postDelayed(timeRunnable, 1000);
			}
		};

		// Defaults when nothing is saved: every section visible, no stretch, no rotation.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean dateValue = pref.getBoolean("KEY_CLOCK_CHK_DATE", true);
		Boolean weatherValue = pref.getBoolean("KEY_CLOCK_CHK_WEATHER", true);
		Boolean scheduleValue = pref.getBoolean("KEY_CLOCK_CHK_SCHEDULE", true);
		Boolean secondsValue = pref.getBoolean("KEY_CLOCK_CHK_SECONDS", true);
		Uri bgUri = Uri.parse(pref.getString("KEY_CLOCK_BACKGROUND_URI", ""));
		Boolean bgStretch = pref.getBoolean("KEY_CLOCK_BG_STRETCH", false);
		bgRotateCount = pref.getInt("KEY_CLOCK_BG_ROTATE_COUNT", 0);

		// The drawer was open when the state was saved, so the saved values override the
		// preferences and the drawer is reopened; scrolling to 10000 clamps to the bottom of the
		// ScrollView.
		if (savedInstanceState != null) {
			boolean isEditing = savedInstanceState.getBoolean(KEY_CLOCK_SAVED_IS_EDITING);
			if (isEditing) {
				String captureUri = savedInstanceState.getString(KEY_CLOCK_SAVED_CAPTURE_URI);
				if (captureUri != null) {
					mImageCaptureUri = Uri.parse(captureUri);
				}
				dateValue = savedInstanceState.getBoolean("KEY_CLOCK_CHK_DATE", dateValue);
				weatherValue = savedInstanceState.getBoolean("KEY_CLOCK_CHK_WEATHER", weatherValue);
				scheduleValue = savedInstanceState.getBoolean("KEY_CLOCK_CHK_SCHEDULE", scheduleValue);
				secondsValue = savedInstanceState.getBoolean("KEY_CLOCK_CHK_SECONDS", secondsValue);
				String bgPath = savedInstanceState.getString("KEY_CLOCK_BACKGROUND_URI");
				if (bgPath != null) {
					bgUri = Uri.parse(bgPath);
				}
				bgImageUri = bgUri;
				bgStretch = savedInstanceState.getBoolean("KEY_CLOCK_BG_STRETCH", bgStretch);
				bgRotateCount = savedInstanceState.getInt("KEY_CLOCK_BG_ROTATE_COUNT", bgRotateCount);
				ScrollView sv = (ScrollView) slider.getContent().findViewById(R.id.sv_container);
				slider.animateOpen();
				sv.scrollTo(0, 10000);
			}
		}

		// ll_setting_top is shown as soon as any of date, weather or schedule is on, and hidden
		// only when all three are off.
		if (dateValue == false) {
			tv_date.setVisibility(View.GONE);
		} else {
			ll_setting_top.setVisibility(View.VISIBLE);
			tv_date.setVisibility(View.VISIBLE);
		}

		if (weatherValue == false) {
			ll_weather.setVisibility(View.GONE);
		} else {
			ll_setting_top.setVisibility(View.VISIBLE);
			ll_weather.setVisibility(View.VISIBLE);
		}

		if (scheduleValue == false) {
			vg_schedule.setVisibility(View.GONE);
		} else {
			ll_setting_top.setVisibility(View.VISIBLE);
			vg_schedule.setVisibility(View.VISIBLE);
		}

		if (dateValue == false && weatherValue == false && scheduleValue == false) {
			ll_setting_top.setVisibility(View.GONE);
		}

		if (secondsValue == false) {
			ll_second.setVisibility(View.GONE);
		} else {
			ll_second.setVisibility(View.VISIBLE);
		}

		if (bgStretch) {
			iv_background.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv_background.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		// The full background passes 1 here where the drawer preview passes 8; when the loader
		// returns null the bundled clock background is used.
		Bitmap bmp = BitmapUtils.loadRotatedBitmap(this, bgUri, 1, bgRotateCount);
		if (bmp != null) {
			iv_background.setImageBitmap(bmp);
		} else {
			iv_background.setImageResource(R.drawable.clock_background);
		}
		mAdHelper = AdHelper.newInstance(this);

		// track
		TrackerManager.screen(TrackerManager.getScreenName(this));
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Posting at once draws the time immediately instead of waiting a second.
		mHandler.post(timeRunnable);
		// A new worker thread is started on every resume because onPause quits the previous one's
		// looper.
		if (pref.getBoolean("KEY_ACCESS_LOCATION", false)) {
			new LocationToWeatherThread().start();
			initLocationManager();
		}
		// Dock mode registers a fresh receiver on each resume that closes the clock when external
		// power is removed; onPause unregisters it.
		if (pref.getBoolean("KEY_DEFAULT_CHK_DOCK", false)) {
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
						ClockActivity.this.finish();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			registerReceiver(batteryReceiver, filter);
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

		// Stops everything started in onResume: the tick, location updates and the worker looper,
		// which lets LocationToWeatherThread return from Looper.loop.
		mHandler.removeCallbacks(timeRunnable);
		if (locManager != null) {
			locManager.removeUpdates(locationListener);
		}
		try {
			if (ltwHandler != null) {
				Looper looper = ltwHandler.getLooper();
				if (looper != null) {
					looper.quit();
				}
			}
		} catch (NullPointerException e) {
			Log.w("EarlyBirdAlarm", e.toString());
		}
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Display display = getWindowManager().getDefaultDisplay();
			// A full-brightness swing takes 60% of the display height; on a 1280-pixel display
			// that is 768 pixels.
			brightnessHeight = (int) (display.getHeight() * 0.6f);
		}
		if (brightnessHeight == 0) {
			brightnessHeight = 1;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// State is only written while the drawer is open, which is what onCreate checks to reopen
		// it.
		boolean isEditing = slider.isOpened();
		if (isEditing) {
			outState.putBoolean(KEY_CLOCK_SAVED_IS_EDITING, true);
			if (mImageCaptureUri != null) {
				outState.putString(KEY_CLOCK_SAVED_CAPTURE_URI, mImageCaptureUri.toString());
			}
			// The drawer's values, the edit in progress, which onCreate shows again.
			outState.putBoolean("KEY_CLOCK_CHK_DATE", cb_clock_date.isChecked());
			outState.putBoolean("KEY_CLOCK_CHK_WEATHER", cb_clock_weather.isChecked());
			outState.putBoolean("KEY_CLOCK_CHK_SCHEDULE", cb_clock_schedule.isChecked());
			outState.putBoolean("KEY_CLOCK_CHK_SECONDS", cb_clock_seconds.isChecked());
			outState.putBoolean("KEY_DEFAULT_CHK_DOCK", cb_dock.isChecked());
			outState.putString("KEY_CLOCK_BACKGROUND_URI", bgImageUri.toString());
			outState.putBoolean("KEY_CLOCK_BG_STRETCH", cb_bg_image_stretch.isChecked());
			outState.putInt("KEY_CLOCK_BG_ROTATE_COUNT", bgRotateCount);
		}
	}

	private void createBgImageDialog() {

		// Built on the first tap on the preview and then reused for later taps.
		bgImageDialog = new BgImageDialog(this);
		bgImageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		bgImageDialog.setOnClickListener(new BgImageDialog.BtnListener() {

			@Override
			public void onCameraBtnClick(BgImageDialog dialog) {
				// The photo goes to a millisecond-stamped JPEG in an EarlyBirdAlarm folder on
				// external storage, created on first use, so each capture gets a new file.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File exportDir = new File(Environment.getExternalStorageDirectory(), "EarlyBirdAlarm");
				if (!exportDir.exists())
					exportDir.mkdirs();
				String url = "BG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				File dstFile = new File(exportDir, url);
				mImageCaptureUri = Uri.fromFile(dstFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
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
				// Deleting only clears the pending background and the preview; the stored
				// background changes only if OK is pressed afterwards.
				bgImageUri = Uri.parse("");
				iv_bg_image.setImageURI(bgImageUri);
			}
		});
	}

	// 初始化位置管理器对象
	private void initLocationManager() {
		// Called from onResume only when location access is enabled; it must run on a thread with
		// a looper because requestLocationUpdates uses the caller's looper.
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// 查找到服务信息
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		// 设置海拔不需要
		criteria.setAltitudeRequired(false);
		// 设置方位不需要
		criteria.setBearingRequired(false);
		// 允许产生费用
		criteria.setCostAllowed(true);
		// 设置运行电池不需要
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

		// Passing true considers only enabled providers; with none enabled there is no immediate
		// weather and no later updates.
		String provider = locManager.getBestProvider(criteria, true);
		if (provider != null) {
			// 取得最后已知位置
			Location location = locManager.getLastKnownLocation(provider);

			// The last known fix takes the listener's path, so its weather lookup also runs on the
			// worker thread and not on the main thread.
			if (location != null) {
				locationListener.onLocationChanged(location);
			}
			// Further fixes arrive at most every 300000 ms (5 minutes) and only after moving 1000
			// metres.
			locManager.requestLocationUpdates(provider, 300000/* ms */, 1000/* meters */, locationListener);
		}
	}

	private void initSchedule() {
		// Loads today's schedules once per creation; the list does not refresh while the activity
		// lives.
		scheduler = new Scheduler(this);
		scheduleList = scheduler.getScheduleInADay();

		if (scheduleList.size() > 0) {
			showSchedule();
			showNextSchedule();
		} else {
			tv_schedule.setText(getString(R.string.no_schedule));
		}
	}

	private void showSchedule() {
		findViewById(R.id.vg_schedule).setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unused")
	private void hideSchedule() {
		findViewById(R.id.vg_schedule).setVisibility(View.GONE);
	}

	/**
	 * Cycles through the list with wrap-around; with 3 entries the index goes -1, 0, 1, 2, 0. An
	 * empty list leaves the text unchanged.
	 */
	public void showNextSchedule() {
		if (scheduleList.size() > 0) {
			currentScheduleIndex++;
			currentScheduleIndex = currentScheduleIndex % scheduleList.size();
			tv_schedule.setText(scheduleList.get(currentScheduleIndex).toString(this));
		}
	}

	/**
	 * Builds a 24-hour "HH:mm:ss" string in ASCII digits whatever the locale, so characters 0, 1,
	 * 3, 4, 6 and 7 are the digits; 09:05:30 picks clock_number_0, clock_number_9, clock_number_0, clock_number_5,
	 * clock_sec_number_3 and clock_sec_number_0.
	 */
	public void setTime(Calendar cal) {
		String timeStr = String.format(Locale.US, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		String weekStr = strWeeks[cal.get(Calendar.DAY_OF_WEEK) - 1];
		// Calendar.MONTH is zero-based, hence the plus one; the text reads year. month. day
		// (weekday).
		String dateStr = String.format("%d. %d. %d (%s)", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)) + 1, cal.get(Calendar.DAY_OF_MONTH), weekStr);

		// getIdentifier returns 0 for a missing name and getDrawable then throws, so a drawable
		// must exist for every digit 0 to 9 in both series.
		int img_hour_1_id = resources.getIdentifier("clock_number_" + timeStr.charAt(0), "drawable", getPackageName());
		int img_hour_2_id = resources.getIdentifier("clock_number_" + timeStr.charAt(1), "drawable", getPackageName());
		int img_min_1_id = resources.getIdentifier("clock_number_" + timeStr.charAt(3), "drawable", getPackageName());
		int img_min_2_id = resources.getIdentifier("clock_number_" + timeStr.charAt(4), "drawable", getPackageName());
		int img_sec_1_id = resources.getIdentifier("clock_sec_number_" + timeStr.charAt(6), "drawable", getPackageName());
		int img_sec_2_id = resources.getIdentifier("clock_sec_number_" + timeStr.charAt(7), "drawable", getPackageName());

		int img_am_pm_id = R.drawable.clock_am;
		// Hours 12 to 23 select the PM image; the digits themselves stay in 24-hour form.
		if (Integer.parseInt(timeStr.substring(0, 2)) >= 12) {
			img_am_pm_id = R.drawable.clock_pm;
		}

		int img_week_id = resources.getIdentifier("clock_week_" + weekIndexToStr[cal.get(Calendar.DAY_OF_WEEK) - 1], "drawable", getPackageName());
		iv_hour_1.setImageDrawable(resources.getDrawable(img_hour_1_id));
		iv_hour_2.setImageDrawable(resources.getDrawable(img_hour_2_id));
		iv_min_1.setImageDrawable(resources.getDrawable(img_min_1_id));
		iv_min_2.setImageDrawable(resources.getDrawable(img_min_2_id));
		iv_sec_1.setImageDrawable(resources.getDrawable(img_sec_1_id));
		iv_sec_2.setImageDrawable(resources.getDrawable(img_sec_2_id));
		iv_am_pm.setImageDrawable(resources.getDrawable(img_am_pm_id));
		iv_week.setImageDrawable(resources.getDrawable(img_week_id));
		tv_date.setText(dateStr);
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
		// Applies the same fade transition when leaving as onCreate uses when entering.
		super.finish();

		// fade-out effect
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Reloads saved preferences into the drawer each time it opens, discarding any edits left
		// from a cancelled session, then scrolls to the top.
		case R.id.btn_settings:
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean dateValue = pref.getBoolean("KEY_CLOCK_CHK_DATE", true);
			Boolean weatherValue = pref.getBoolean("KEY_CLOCK_CHK_WEATHER", true);
			Boolean scheduleValue = pref.getBoolean("KEY_CLOCK_CHK_SCHEDULE", true);
			Boolean secondsValue = pref.getBoolean("KEY_CLOCK_CHK_SECONDS", true);
			Boolean dockValue = pref.getBoolean("KEY_DEFAULT_CHK_DOCK", false);
			bgImageUri = Uri.parse(pref.getString("KEY_CLOCK_BACKGROUND_URI", ""));
			Boolean bgStretch = pref.getBoolean("KEY_CLOCK_BG_STRETCH", false);
			bgRotateCount = pref.getInt("KEY_CLOCK_BG_ROTATE_COUNT", 0);

			cb_clock_date.setChecked(dateValue);
			cb_clock_weather.setChecked(weatherValue);
			cb_clock_schedule.setChecked(scheduleValue);
			cb_clock_seconds.setChecked(secondsValue);
			cb_dock.setChecked(dockValue);
			cb_bg_image_stretch.setChecked(bgStretch);

			if (bgStretch) {
				iv_bg_image.setScaleType(ImageView.ScaleType.FIT_XY);
				cb_bg_image_stretch.setChecked(true);
			} else {
				iv_bg_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				cb_bg_image_stretch.setChecked(false);
			}

			Bitmap bmp = BitmapUtils.loadRotatedBitmap(this, bgImageUri, 8, bgRotateCount);
			iv_bg_image.setImageBitmap(bmp);

			ScrollView sv = (ScrollView) slider.getContent().findViewById(R.id.sv_container);
			sv.scrollTo(0, 0);
			slider.animateOpen();
			break;
		case R.id.btn_next_schedule:
			showNextSchedule();
			break;
		// Tapping the preview opens the background source dialog.
		case R.id.iv_bg_image:
			if (bgImageDialog == null) {
				createBgImageDialog();
			}
			bgImageDialog.show();
			break;
		// Applies the checkbox states to the clock with the same rules onCreate uses, reloads the
		// full-size background, then saves everything.
		case R.id.btn_setting_ok:
			if (cb_clock_date.isChecked() == false) {
				tv_date.setVisibility(View.GONE);
			} else {
				ll_setting_top.setVisibility(View.VISIBLE);
				tv_date.setVisibility(View.VISIBLE);
			}

			if (cb_clock_weather.isChecked() == false) {
				ll_weather.setVisibility(View.GONE);
			} else {
				ll_setting_top.setVisibility(View.VISIBLE);
				ll_weather.setVisibility(View.VISIBLE);
			}

			if (cb_clock_schedule.isChecked() == false) {
				vg_schedule.setVisibility(View.GONE);
			} else {
				ll_setting_top.setVisibility(View.VISIBLE);
				vg_schedule.setVisibility(View.VISIBLE);
			}

			if (cb_clock_date.isChecked() == false && cb_clock_weather.isChecked() == false && cb_clock_schedule.isChecked() == false) {
				ll_setting_top.setVisibility(View.GONE);
			}

			if (cb_clock_seconds.isChecked() == false) {
				ll_second.setVisibility(View.GONE);
			} else {
				ll_second.setVisibility(View.VISIBLE);
			}

			if (cb_bg_image_stretch.isChecked()) {
				iv_background.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				iv_background.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			Bitmap bmp2 = BitmapUtils.loadRotatedBitmap(this, bgImageUri, 1, bgRotateCount);
			if (bmp2 != null) {
				iv_background.setImageBitmap(bmp2);
			} else {
				iv_background.setImageResource(R.drawable.clock_background);
			}

			pref = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so onCreate on the next launch sees the new values.
			editor = pref.edit();

			editor.putBoolean("KEY_CLOCK_CHK_DATE", cb_clock_date.isChecked());
			editor.putBoolean("KEY_CLOCK_CHK_WEATHER", cb_clock_weather.isChecked());
			editor.putBoolean("KEY_CLOCK_CHK_SCHEDULE", cb_clock_schedule.isChecked());
			editor.putBoolean("KEY_CLOCK_CHK_SECONDS", cb_clock_seconds.isChecked());
			editor.putBoolean("KEY_DEFAULT_CHK_DOCK", cb_dock.isChecked());
			editor.putString("KEY_CLOCK_BACKGROUND_URI", bgImageUri.toString());
			editor.putBoolean("KEY_CLOCK_BG_STRETCH", cb_bg_image_stretch.isChecked());
			editor.putInt("KEY_CLOCK_BG_ROTATE_COUNT", bgRotateCount);
			editor.commit();
			slider.animateClose();
			break;
		case R.id.btn_setting_cancel:
			// Closing without saving; the edited fields stay until the next settings tap reloads
			// them from preferences.
			slider.animateClose();
			break;
		// Only the preview changes here; the clock background picks up the stretch mode on OK.
		case R.id.cb_stretch:
			if (cb_bg_image_stretch.isChecked()) {
				iv_bg_image.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				iv_bg_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			break;
		case R.id.btn_rotate: {
			// Advances the pending rotation 0, 1, 2, 3, 0 and redraws only the preview.
			bgRotateCount = ++bgRotateCount % 4;
			Bitmap preview = BitmapUtils.loadRotatedBitmap(this, bgImageUri, 8, bgRotateCount);
			iv_bg_image.setImageBitmap(preview);
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the screen only when it is already closed.
		if (slider.isOpened()) {
			slider.animateClose();
		} else {
			super.onBackPressed();
		}
	}

	private int touchY = 0;
	/**
	 * Created on the main thread, so it draws the weather field written by the worker thread once
	 * that thread sends its signal.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			displayWeatherInfo(weather);
		}
	};
	private BroadcastReceiver batteryReceiver = null;

	/**
	 * Dragging up brightens: the new value is the start value minus travel over brightnessHeight.
	 * Starting at 0.5 with height 768, moving up 384 pixels gives 0.5 + 0.5 = 1.0. Values are
	 * clamped to 0.01..1, and returning true keeps move events coming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			brightness = getScreenBrightness();
			touchY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float new_brightness = brightness - (event.getY() - touchY) / brightnessHeight;
			if (new_brightness < 0.01) {
				new_brightness = 0.01f;
			} else if (new_brightness > 1) {
				new_brightness = 1f;
			}
			setScreenBrightness(new_brightness);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Same formula as the move case, stored in the field; the next ACTION_DOWN reads the
			// window value again anyway.
			brightness -= (event.getY() - touchY) / brightnessHeight;
			if (brightness < 0.01) {
				brightness = 0.01f;
			} else if (brightness > 1) {
				brightness = 1f;
			}
			break;
		}
		return true;
	}

	private int getSystemScreenBrightness() {
		// Falls back to 0 when the setting cannot be read.
		return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	/**
	 * Returns the window override that onCreate and onTouchEvent set, so after onCreate it holds a
	 * value in 0..1.
	 */
	private float getScreenBrightness() {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		return params.screenBrightness;
	}

	private void setScreenBrightness(float value) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = value;
		window.setAttributes(params);
	}


	/**
	 * A looper thread that carries ltwHandler and loops until onPause quits it. Each message
	 * runs a blocking weather lookup and then signals the main handler.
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
			ltwHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					weather = gtw.getWeather(data.getDouble(KEY_LAT), data.getDouble(KEY_LON));
					handler.sendMessage(handler.obtainMessage());
				}
			};
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both results only update the pending background and the preview; bgRotateCount returns
		// to 0 for a new image, and nothing is saved until OK.
		switch (requestCode) {
		case (R.id.req_code_select_photo):
			if (resultCode == RESULT_OK) {
				bgImageUri = data.getData();
				bgRotateCount = 0;
				try {
					Bitmap bmp = BitmapUtils.loadBitmapFromUri(this, bgImageUri, 8);
					iv_bg_image.setImageBitmap(bmp);
				} catch (OutOfMemoryError e) {
					Log.w("EarlyBirdAlarm", e.toString());
					Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case (R.id.req_code_take_photo):
			if (resultCode == RESULT_OK) {
				try {
					// Uses the URI stored when the camera was launched; onCreate restores it from
					// saved state if the activity was recreated meanwhile.
					bgImageUri = mImageCaptureUri;
					bgRotateCount = 0;
					iv_bg_image.setImageBitmap(BitmapUtils.loadBitmapFromUri(this, mImageCaptureUri, 8));
				} catch (OutOfMemoryError e) {
					Log.w("EarlyBirdAlarm", e.toString());
					Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
