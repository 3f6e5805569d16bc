/*
 * AlarmInfo is one alarm stored as an ORMLite row in the "alarms" table, and it is also passed
 * between Android components as a Parcelable. A new instance takes its sound, snooze, volume,
 * background, dismiss, barcode and speech defaults from the app's default SharedPreferences. The
 * trigger time is kept in three integer columns (seconds after midnight, repeat type, day-of-week
 * bitmask) plus an unpersisted irregular-day list. getTime lazily rebuilds an AlarmTime from these
 * and caches it, while setTime and setIrregularDays keep the cache and the columns in step. The
 * Parcel constructor and writeToParcel must handle the fields in exactly the same order.
 */
package com.cylelix.earlybirdalarm.database.model;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.cylelix.earlybirdalarm.App;
import com.cylelix.earlybirdalarm.common.contract.Week;
import com.cylelix.earlybirdalarm.model.AlarmTime;

import java.util.ArrayList;
import java.util.Calendar;

@DatabaseTable(tableName = "alarms")
public class AlarmInfo extends BaseDaoEnabled<AlarmInfo, Long> implements
		Parcelable {

	/**
	 * Android uses this creator to rebuild instances from a Parcel, delegating to the private
	 * Parcel constructor, and to allocate typed arrays.
	 */
	public static Parcelable.Creator<AlarmInfo> CREATOR = new Parcelable.Creator<AlarmInfo>() {
		public AlarmInfo createFromParcel(Parcel source) {
			return new AlarmInfo(source);
		}

		public AlarmInfo[] newArray(int size) {
			return new AlarmInfo[size];
		}
	};

	/**
	 * Sentinel id held until ORMLite fills in the generated "_id" value when the row is created.
	 */
	public static final long INVALID_ID = -1;

	@DatabaseField(columnName = "_id", generatedId = true, unique = true)
	private long alarmId = INVALID_ID;

	@DatabaseField(columnName = "name")
	private String name = "";

	@DatabaseField(columnName = "enabled")
	private boolean enabled;

	/**
	 * Time of day as whole seconds since midnight, for example 07:30:15 is stored as 7*3600 +
	 * 30*60 + 15 = 27015.
	 */
	@DatabaseField(columnName = "time")
	private int secondsAfterMidnight;

	@DatabaseField(columnName = "repeat_type")
	private int repeatType;

	/**
	 * Bit n is set when the Week.Day with ordinal n is selected, so ordinals 0 and 2 give 1 + 4 =
	 * 5.
	 */
	@DatabaseField(columnName = "days")
	private int dowBitmask;

	@DatabaseField(columnName = "ring_url")
	private String ring_url;

	@DatabaseField(columnName = "ring_name")
	private String ring_name;

	@DatabaseField(columnName = "sound")
	private boolean sound;

	@DatabaseField(columnName = "vibrate")
	private boolean vibrate;

	@DatabaseField(columnName = "volume")
	private int volume;

	@DatabaseField(columnName = "snooze_cnt")
	private int snooze_count;

	@DatabaseField(columnName = "snooze_term")
	private int snooze_term;

	@DatabaseField(columnName = "fadein")
	private boolean fadein;

	@DatabaseField(columnName = "dismiss_method")
	private String dismiss_method;

	@DatabaseField(columnName = "weather")
	private boolean weather;

	@DatabaseField(columnName = "schedule")
	private boolean schedule;

	@DatabaseField(columnName = "bg_image_url")
	private String bg_image_url;

	@DatabaseField(columnName = "bg_image_stretch")
	private boolean bg_image_stretch;

	@DatabaseField(columnName = "bg_image_rotate")
	private int bg_image_rotate;

	@DatabaseField(columnName = "barcode_name")
	private String barcode_name;

	@DatabaseField(columnName = "barcode_value")
	private String barcode_value;

	@DatabaseField(columnName = "speech")
	private String speech;

	private ArrayList<Long> irregularDays;
	private AlarmTime alarmTime;

	/**
	 * ORMLite also builds rows through this no-arg constructor, so loaded rows start from these
	 * preference defaults before column values overwrite them. App.get() must already return a
	 * usable Context. name stays "" and the time columns stay 0, so getTime on a fresh instance
	 * yields 00:00:00 with no weekdays.
	 */
	public AlarmInfo() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(App.get());
		ring_url = pref.getString("KEY_DEFAULT_RING_URI", "");
		ring_name = pref.getString("KEY_DEFAULT_RING_NAME", "");
		sound = pref.getBoolean("KEY_DEFAULT_CHK_SOUND", false);
		vibrate = pref.getBoolean("KEY_DEFAULT_CHK_VIBRATION",
				false);
		snooze_count = pref.getInt("KEY_DEFAULT_SNOOZE_COUNT",
				0);
		snooze_term = pref.getInt("KEY_DEFAULT_SNOOZE_TERM", 0);
		fadein = pref
				.getBoolean("KEY_DEFAULT_CHK_FADEIN", false);
		// When the preference is unset, volume falls back to 70. Dismiss method falls back to
		// "Default" and barcode name to "None", while other strings fall back to "".
		volume = pref.getInt("KEY_VOLUME", 70);
		weather = pref.getBoolean("KEY_DEFAULT_WEATHER", false);
		schedule = pref.getBoolean("KEY_DEFAULT_SCHEDULE", false);
		bg_image_url = pref.getString(
				"KEY_DEFAULT_BG_IMAGE_URL", "");
		bg_image_stretch = pref.getBoolean(
				"KEY_DEFAULT_BG_IMAGE_STRETCH", false);
		bg_image_rotate = pref.getInt(
				"KEY_DEFAULT_BG_IMAGE_ROTATE", 0);
		dismiss_method = pref.getString(
				"KEY_DEFAULT_DISMISS_METHOD", "Default");
		barcode_name = pref.getString(
				"KEY_DEFAULT_BARCODE_NAME", "None");
		barcode_value = pref.getString(
				"KEY_DEFAULT_BARCODE_VALUE", "");
		speech = pref.getString("KEY_DEFAULT_SPEECH", "");
		// Starts as an empty list rather than null, so buildAlarmTime never receives a null list
		// from a freshly constructed instance.
		irregularDays = new ArrayList<Long>();

	}

	/**
	 * /*
	 * *****************************************************************
	 * *============================================= == ID == ==
	 * =============================================
	 ******************************************************************/

	public void setAlarmId(long alarmId) {
		this.alarmId = alarmId;
	}

	public long getAlarmId() {
		return alarmId;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *============================================= == NAME == ==
	 * =============================================
	 ******************************************************************/

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *============================================= == DATE/TIME == ==
	 * =============================================
	 ******************************************************************/

	/**
	 * Get the date and time set to trigger the alarm
	 * 
	 * @return the {@link AlarmTime} of this alarm
	 */
	public AlarmTime getTime() {
		// The cache is built only once. Later direct changes to the columns are not reflected
		// unless setTime or setIrregularDays replaces it. Instances made from a Parcel start with
		// a null cache, so their first call rebuilds it.
		if (alarmTime == null) {
			alarmTime = this.buildAlarmTime(secondsAfterMidnight, dowBitmask,
					irregularDays, repeatType);
		}

		return alarmTime;
	}

	/**
	 * Keeps the cached AlarmTime, its irregular days and the three persisted columns in step.
	 * Callers must pass a non-null time, since every line after the first dereferences it.
	 */
	public void setTime(AlarmTime time) {
		alarmTime = time;
		// The list is stored by reference, so later edits to the AlarmTime's irregular days
		// through that same list are also seen here.
		irregularDays = time.getIrregularDays();
		secondsAfterMidnight = convertTimeToInteger(time);
		repeatType = time.getRepeatType();
		dowBitmask = convertWeekToInteger(time);
	}

	/**
	 * /*
	 * *****************************************************************
	 * *============================================= == ENABLED == ==
	 * =============================================
	 ******************************************************************/

	public boolean enabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * /* ********************************************************
	 * *========================= == TONE == ==
	 * =========================
	 **********************************************************/
	public Uri getTone() {
		// Parses whatever string is stored. With the constructor default this is the empty string,
		// not a null Uri reference.
		return Uri.parse(ring_url);
	}

	public String getToneName() {
		return ring_name;
	}

	/**
	 * ring_url must be non-null because toString is called on it. The stored string is what
	 * getTone later parses back.
	 */
	public void setTone(final Uri ring_url, String ring_name) {
		this.ring_url = ring_url.toString();
		this.ring_name = ring_name;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == SNOOZE / ==
	 * iterations == ======================================================
	 ******************************************************************/

	public void setSnoozeCount(int c) {
		snooze_count = c;
	}

	/**
	 * Holds the snooze_cnt column, taken from KEY_DEFAULT_SNOOZE_COUNT with a default of 0.
	 */
	public int getSnoozeCount() {
		return snooze_count;
	}

	/**
	 * Returns snooze_term unchanged. Any unit beyond the method name is not enforced here.
	 */
	public int getSnoozeMinutes() {
		return snooze_term;
	}

	public void setSnoozeMinutes(int m) {
		snooze_term = m;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *==================================================== == VIBRATE ==
	 * ======================================================
	 ******************************************************************/

	public boolean getVibrate() {
		return this.vibrate;
	}

	public void setVibrate(final boolean vibrate) {
		this.vibrate = vibrate;
	}

	/**
	 * /===Volume
	 */

	public int getVolume() {
		return this.volume;
	}

	public void setVolume(final int vol) {
		this.volume = vol;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == Sound ==
	 * ======================================================
	 ******************************************************************/

	public boolean getSound() {
		return this.sound;
	}

	public void setSound(final boolean sound) {
		this.sound = sound;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == FADE IN ==
	 * ======================================================
	 ******************************************************************/

	public boolean getFadeIn() {
		return this.fadein;
	}

	public void setFadeIn(final boolean fadeIn) {
		fadein = fadeIn;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == WEATHER ==
	 * ======================================================
	 ******************************************************************/
	public boolean getWeather() {
		return weather;
	}

	public void setWeather(final boolean weather) {
		this.weather = weather;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == SCHEDULE ==
	 * ======================================================
	 ******************************************************************/
	public boolean getSchedule() {
		return schedule;
	}

	public void setSchedule(final boolean schedule) {
		this.schedule = schedule;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == Picture ==
	 * ======================================================
	 ******************************************************************/
	public void setBgImage(Uri bg_image_url) {
		// The argument must be non-null because toString is called on it. getBgImage parses the
		// same string back.
		this.bg_image_url = bg_image_url.toString();

	}

	public Uri getBgImage() {
		return Uri.parse(bg_image_url);

	}

	public void setBgImageStretch(boolean bg_image_stretch) {
		this.bg_image_stretch = bg_image_stretch;

	}

	public boolean getBgImageStretch() {
		return this.bg_image_stretch;

	}

	public void setBgImageRotate(int bg_image_rotate) {
		this.bg_image_rotate = bg_image_rotate;
	}

	public int getBgImageRotate() {
		return this.bg_image_rotate;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == DismissMethod
	 * == ======================================================
	 ******************************************************************/
	public void setDismissMethod(String dismiss_method) {
		this.dismiss_method = dismiss_method;

	}

	public String getDismissMethod() {
		return this.dismiss_method;

	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == Barcode == ==
	 * =====================================================
	 ******************************************************************/
	public void setBarcode(String barcode_name, String barcode_value) {
		// Routes through the single-field setters so both values change together.
		this.setBarcodeName(barcode_name);
		this.setBarcodeValue(barcode_value);
	}

	public void setBarcodeName(String barcode_name) {
		this.barcode_name = barcode_name;
	}

	public void setBarcodeValue(String barcode_value) {
		this.barcode_value = barcode_value;
	}

	public String getBarcodeName() {
		return this.barcode_name;
	}

	public String getBarcodeValue() {
		return this.barcode_value;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == Speech == ==
	 * =====================================================
	 ******************************************************************/
	public void setSpeech(String speech) {
		this.speech = speech;
	}

	public String getSpeech() {
		return this.speech;
	}

	/**
	 * /*
	 * *****************************************************************
	 * *===================================================== == Holiday == ==
	 * =====================================================
	 ******************************************************************/
	public void setIrregularDays(ArrayList<Long> irregularDays) {
		// Rebuilds the cache immediately from the stored columns. This replaces any AlarmTime
		// previously given to setTime with one made from its saved hour, minute, second, repeat
		// type and day bits.
		this.irregularDays = irregularDays;
		alarmTime = this.buildAlarmTime(secondsAfterMidnight, dowBitmask,
				irregularDays, repeatType);
	}

	/**
	 * /*
	 * *****************************************************************
	 * *----------------------------------------------- -- Helper functions --
	 * ------------------------------------------------
	 ******************************************************************/

	/**
	 * Converting the time into integer number: Define seconds of day ( max
	 * 24*3600) with this integer. Max integer number contains 10 digits.
	 * 
	 * @param alarmTime the alarm time
	 */
	private static int convertTimeToInteger(final AlarmTime alarmTime) {
		// Only hour, minute and second are read, so the calendar's date is dropped. The largest
		// result, 23:59:59, is 86399, which fits easily in an int.
		final Calendar c = alarmTime.calendar();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int min = c.get(Calendar.MINUTE);
		final int sec = c.get(Calendar.SECOND);
		final int secondOfDay = hour * 60 * 60 + min * 60 + sec;
		return secondOfDay;
	}

	/**
	 * Convert the days of the week into a bit mask, one bit per day ordinal
	 * 
	 * @param alarmTime the alarm time
	 */
	private static int convertWeekToInteger(final AlarmTime alarmTime) {
		// Indexed by Day ordinal, so the boolean array must have an entry for every Week.Day
		// value.
		final boolean[] bitmask = alarmTime.getDaysOfWeek().bitmask();
		int dowBitmask = 0;
		for (Week.Day day : Week.Day.values()) {
			if (bitmask[day.ordinal()]) {
				// Each selected day sets its own bit. Selecting the same day twice still leaves
				// one bit, because OR is idempotent.
				dowBitmask |= (1 << day.ordinal());
			}
		}
		return dowBitmask;
	}

	/**
	 * Given that the AlarmTime is saved in separate variables in database,
	 * construct Alarm Time.
	 */
	private AlarmTime buildAlarmTime(int secondsAfterMidnight, int dowBitmask,
			ArrayList<Long> irregularDays, int repeatType) {
		// Reverses convertTimeToInteger. For 27015, hour = 27015 / 3600 = 7 and minute = (27015 -
		// 25200) / 60 = 30. Then second = 27015 - (25200 + 1800) = 15.
		final int hour = secondsAfterMidnight / (60 * 60);
		final int minute = (secondsAfterMidnight - hour * (60 * 60)) / 60;
		final int second = secondsAfterMidnight - (hour * 60 * 60 + minute * 60);
		Week week = new Week();
		for (Week.Day day : Week.Day.values()) {
			// Each day whose bit is set in the stored mask is added back to the Week, which
			// mirrors convertWeekToInteger.
			if (((1 << day.ordinal()) & dowBitmask) > 0) {
				week.addDay(day);
			}
		}
		// The irregularDays list is passed through as given, so the AlarmTime shares it with this
		// object.
		return new AlarmTime(hour, minute, second, repeatType, week,
				irregularDays);
	}

	/**
	 * Compares every column plus the time. getTime may build and cache an AlarmTime on both sides.
	 * TextUtils.equals treats two null strings as equal, so nullable string fields compare safely.
	 */
	@Override
	public boolean equals(Object o) {
		final boolean isSame;
		if (o instanceof AlarmInfo) {
			final AlarmInfo rhs = (AlarmInfo) o;
			isSame = alarmId == rhs.alarmId
					&& TextUtils.equals(name, rhs.name)
					&& getTime().equals(rhs.getTime()) && enabled == rhs.enabled
					&& TextUtils.equals(ring_url, rhs.ring_url)
					&& TextUtils.equals(ring_name, rhs.ring_name)
					&& sound == rhs.sound && vibrate == rhs.vibrate
					&& volume == rhs.volume && snooze_count == rhs.snooze_count
					&& snooze_term == rhs.snooze_term && fadein == rhs.fadein
					&& TextUtils.equals(dismiss_method, rhs.dismiss_method)
					&& weather == rhs.weather && schedule == rhs.schedule
					&& TextUtils.equals(bg_image_url, rhs.bg_image_url)
					&& bg_image_stretch == rhs.bg_image_stretch
					&& bg_image_rotate == rhs.bg_image_rotate
					&& TextUtils.equals(barcode_name, rhs.barcode_name)
					&& TextUtils.equals(barcode_value, rhs.barcode_value)
					&& TextUtils.equals(speech, rhs.speech);
		} else {
			isSame = false;
		}
		return isSame;
	}

	/*********************************************************/
	/*** Parcelable Methods */
	/*********************************************************/
	@SuppressWarnings("unchecked")
	private AlarmInfo(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them. Each boolean arrives as a
		// byte where any non-zero value means true. alarmTime is left null so that getTime
		// rebuilds it from these columns.
		alarmId = in.readLong();
		name = in.readString();
		enabled = in.readByte() != 0;
		secondsAfterMidnight = in.readInt();
		repeatType = in.readInt();
		dowBitmask = in.readInt();
		ring_url = in.readString();
		ring_name = in.readString();
		sound = in.readByte() != 0;
		vibrate = in.readByte() != 0;
		volume = in.readInt();
		snooze_count = in.readInt();
		snooze_term = in.readInt();
		fadein = in.readByte() != 0;
		dismiss_method = in.readString();
		weather = in.readByte() != 0;
		schedule = in.readByte() != 0;
		bg_image_url = in.readString();
		bg_image_stretch = in.readByte() != 0;
		bg_image_rotate = in.readInt();
		barcode_name = in.readString();
		barcode_value = in.readString();
		speech = in.readString();
		// The unchecked cast relies on writeToParcel having written an ArrayList of Long. If a
		// null list was written, the field is restored as null.
		irregularDays = (ArrayList<Long>) in.readSerializable();
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor field for field. A field added to one
		// side but not the other shifts every later read.
		dest.writeLong(alarmId);
		dest.writeString(name);
		// Booleans are encoded as a single byte, 1 for true and 0 for false, and decoded with != 0
		// on the read side.
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeInt(secondsAfterMidnight);
		dest.writeInt(repeatType);
		dest.writeInt(dowBitmask);
		dest.writeString(ring_url);
		dest.writeString(ring_name);
		dest.writeByte((byte) (sound ? 1 : 0));
		dest.writeByte((byte) (vibrate ? 1 : 0));
		dest.writeInt(volume);
		dest.writeInt(snooze_count);
		dest.writeInt(snooze_term);
		dest.writeByte((byte) (fadein ? 1 : 0));
		dest.writeString(dismiss_method);
		dest.writeByte((byte) (weather ? 1 : 0));
		dest.writeByte((byte) (schedule ? 1 : 0));
		dest.writeString(bg_image_url);
		dest.writeByte((byte) (bg_image_stretch ? 1 : 0));
		dest.writeInt(bg_image_rotate);
		dest.writeString(barcode_name);
		dest.writeString(barcode_value);
		dest.writeString(speech);
		// The irregular-day list goes through Java serialization, because it is the only field
		// without a typed Parcel write here.
		dest.writeSerializable(irregularDays);
	}
}
