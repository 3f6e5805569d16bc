/*
 * Table and column names shared by the hand-written SQL in OrmDbHelper and the query builders in
 * the DAOs, so each string must match the column names the ORM creates from the model classes.
 * Three tables are named: alarms, the irregular dates of each alarm keyed by alarm id, and
 * sentences grouped by category.
 */
package com.cylelix.earlybirdalarm.database;

public class DbContract {
    /**
     * Id of the fixed alarms row inserted when the database is created; AlarmInfoDao refuses to
     * delete it and leaves it out of the alarm list.
     */
    public static final long NAP_TIMER_ID = 1L;

    public static final String DB_TABLE_ALARMS = "alarms";

    public static final String ALARMS_COL__ID = "_id";
    public static final String ALARMS_COL_NAME = "name";
    public static final String ALARMS_COL_ENABLED = "enabled";
    public static final String ALARMS_COL_TIME = "time";
    public static final String ALARMS_COL_REPEAT_TYPE = "repeat_type";
    public static final String ALARMS_COL_DAY = "days";
    public static final String ALARMS_COL_RING_URL = "ring_url";
    public static final String ALARMS_COL_RING_NAME = "ring_name";
    public static final String ALARMS_COL_SOUND = "sound";
    public static final String ALARMS_COL_VIBRATE = "vibrate";
    public static final String ALARMS_COL_VOLUME = "volume";
    public static final String ALARMS_COL_FADEIN = "fadein";
    public static final String ALARMS_COL_SNOOZE_TERM = "snooze_term";
    public static final String ALARMS_COL_SNOOZE_COUNT = "snooze_cnt";
    public static final String ALARMS_COL_DISMISS_METHOD = "dismiss_method";
    public static final String ALARMS_COL_WEATHER = "weather";
    public static final String ALARMS_COL_SCHEDULE = "schedule";
    public static final String ALARMS_COL_BG_IMAGE_URL = "bg_image_url";
    public static final String ALARMS_COL_BG_IMAGE_STRETCH = "bg_image_stretch";
    public static final String ALARMS_COL_BG_IMAGE_ROTATE = "bg_image_rotate";
    public static final String ALARMS_COL_BARCODE_NAME = "barcode_name";
    public static final String ALARMS_COL_BARCODE_VALUE = "barcode_value";
    public static final String ALARMS_COL_SPEECH = "speech";

    public static final String DB_TABLE_IRREGULAR_DAYS = "irregular_days";

    public static final String IR_DAYS_ID = "_id";
    /**
     * Links each irregular date row to an alarm row's _id; rows are looked up by equality on this
     * column.
     */
    public static final String IR_DAYS_ALARM_ID = "alarm_id";
    public static final String IR_DAYS_DATE = "date";

    public static final String DB_TABLE_SENTENCE = "sentence";

    public static final String SENTENCE_ID = "_id";
    public static final String SENTENCE_CATEGORY = "category";
    /**
     * The text column is named sentence, the same as its table.
     */
    public static final String SENTENCE_TEXT = "sentence";
    public static final String SENTENCE_LANGUAGE = "language";
    public static final String SENTENCE_REMOVABLE = "removable";
}
