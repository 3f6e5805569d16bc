/*
 * Opens the app's SQLite database through ORMLite and hands out the three DAO wrappers. On first
 * creation it builds the alarm, sentence and irregular-day tables from their model classes, fills
 * sentences from a bundled asset and inserts the fixed alarm row with id 1. On an older file it
 * instead adds the columns introduced since that file's version. Each DAO wrapper is cached on
 * this helper instance, so a second helper builds its own wrappers.
 */
package com.cylelix.earlybirdalarm.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cylelix.earlybirdalarm.database.dao.AlarmInfoDao;
import com.cylelix.earlybirdalarm.database.dao.IrregularDayDao;
import com.cylelix.earlybirdalarm.database.dao.SentenceDao;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.database.model.IrregularDay;
import com.cylelix.earlybirdalarm.database.model.Sentence;
import com.cylelix.earlybirdalarm.util.AlarmUtil;
import com.cylelix.earlybirdalarm.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class OrmDbHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "earlybirdalarm";
    /**
     * Raising this makes Android call onUpgrade with the stored version; a new step must go there
     * as well as into the model class that onCreate builds tables from.
     */
    private static final int DATABASE_VERSION = 28;

    /**
     * Kept to reach the asset manager while onCreate fills the sentence table.
     */
    private Context context;

    private AlarmInfoDao alarmInfoDao;
    private SentenceDao sentenceDao;
    private IrregularDayDao irregularDayDao;

    public OrmDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        Logger.i("DB oncreate");
        // Tables are created before the two inserts because both write into them; any failure is
        // logged and rethrown unchecked, so opening the database fails instead of carrying on with
        // a partial schema.
        try {
            Logger.i("DB oncreate 1");
            TableUtils.createTable(connectionSource, AlarmInfo.class);
            Logger.i("DB oncreate 2");
            TableUtils.createTable(connectionSource, Sentence.class);
            Logger.i("DB oncreate 3");
            TableUtils.createTable(connectionSource, IrregularDay.class);
            initSentences(database);      // insert default data
            initDefaultAlarm(database);   // For NAP Timer
        } catch (Exception e) {
            Logger.e(e);
            throw new RuntimeException();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.i("DB oldVersion is v" + oldVersion);
        // Steps run cumulatively with no else: a file at version 26 gets both blocks, one at 27
        // gets only the v28 block, and one at 28 runs neither.
        if (oldVersion < 27) {
            Logger.i("DB update to v27");
            database.execSQL("ALTER TABLE " + DbContract.DB_TABLE_ALARMS
                    + " ADD COLUMN " + DbContract.ALARMS_COL_NAME
                    + " TEXT DEFAULT '';");
        }
        if (oldVersion < 28) {
            Logger.i("DB update to v28");
            // Existing rows take the defaults given here: an empty image url and 0 for both new
            // integer columns.
            database.execSQL("ALTER TABLE " + DbContract.DB_TABLE_ALARMS
                    + " ADD COLUMN " + DbContract.ALARMS_COL_BG_IMAGE_URL
                    + " TEXT DEFAULT '';");
            database.execSQL("ALTER TABLE " + DbContract.DB_TABLE_ALARMS
                    + " ADD COLUMN " + DbContract.ALARMS_COL_BG_IMAGE_STRETCH
                    + " UNSIGNED INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE " + DbContract.DB_TABLE_ALARMS
                    + " ADD COLUMN " + DbContract.ALARMS_COL_BG_IMAGE_ROTATE
                    + " UNSIGNED INTEGER DEFAULT 0;");
        }
    }

    private void initSentences(SQLiteDatabase database) {
        AssetManager am = context.getAssets();
        // A missing or unreadable asset is only logged, so the database is still created, with no
        // sentences.
        try (InputStream input = am.open("sentences")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = input.read(b)) != -1) {
                // The bytes are decoded once at the end, so a multi-byte character that straddles
                // a 4096-byte boundary stays whole.
                buf.write(b, 0, n);
            }

            String str_data = buf.toString("UTF-8");
            // Splits on both LF and CRLF line ends; each line is then trimmed and blank lines are
            // skipped.
            String[] data = str_data.split("\\r?\\n");
            for (int i = 0; i < data.length; i++) {
                data[i] = data[i].trim();
                if (data[i].equals("")) {
                    continue;
                }
                // Each remaining line is pasted verbatim inside VALUES (...), so it must already
                // be four SQL literals, quoted where needed, in the order category, text,
                // language, removable.
                database.execSQL("INSERT INTO "
                        + DbContract.DB_TABLE_SENTENCE
                        + " (" + DbContract.SENTENCE_CATEGORY
                        + ", " + DbContract.SENTENCE_TEXT
                        + ", " + DbContract.SENTENCE_LANGUAGE
                        + ", " + DbContract.SENTENCE_REMOVABLE + ") VALUES "
                        + " (" + data[i] + ");");
            }

        } catch (IOException e) {
            Logger.e(e);
        }
    }

    private void initDefaultAlarm(SQLiteDatabase database) {
        // Writes the row whose _id is 1, matching DbContract.NAP_TIMER_ID, with enabled 0. Values
        // map by position to the column list, where snooze count comes before snooze term: 70 goes
        // to volume, 0 to snooze_cnt, 5 to snooze_term and 1 to fadein.
        database.execSQL("INSERT INTO "
                + DbContract.DB_TABLE_ALARMS + " ("
                + DbContract.ALARMS_COL__ID + ", "
                + DbContract.ALARMS_COL_NAME + ", "
                + DbContract.ALARMS_COL_ENABLED + ", "
                + DbContract.ALARMS_COL_TIME + ", "
                + DbContract.ALARMS_COL_REPEAT_TYPE + ", "
                + DbContract.ALARMS_COL_DAY + ", "
                + DbContract.ALARMS_COL_RING_URL + ", "
                + DbContract.ALARMS_COL_RING_NAME + ", "
                + DbContract.ALARMS_COL_SOUND + ", "
                + DbContract.ALARMS_COL_VIBRATE + ", "
                + DbContract.ALARMS_COL_VOLUME + ", "
                + DbContract.ALARMS_COL_SNOOZE_COUNT + ", "
                + DbContract.ALARMS_COL_SNOOZE_TERM + ", "
                + DbContract.ALARMS_COL_FADEIN + ", "
                + DbContract.ALARMS_COL_DISMISS_METHOD + ", "
                + DbContract.ALARMS_COL_WEATHER + ", "
                + DbContract.ALARMS_COL_SCHEDULE + ", "
                + DbContract.ALARMS_COL_BG_IMAGE_URL + ", "
                + DbContract.ALARMS_COL_BG_IMAGE_STRETCH + ", "
                + DbContract.ALARMS_COL_BG_IMAGE_ROTATE + ", "
                + DbContract.ALARMS_COL_BARCODE_NAME + ", "
                + DbContract.ALARMS_COL_BARCODE_VALUE + ", "
                + DbContract.ALARMS_COL_SPEECH
                + ") VALUES (" + "1,'', 0, 86399, 1, '0', '"
                + AlarmUtil.getDefaultAlarmUri() + "', 'Default', 1, 1, 70, 0, 5, 1, 'Default', 1, 1, '', 0, 0, '', '', ''"
                + ");"
        );
    }

    /**
     * Each getter builds its wrapper on first call and returns the same instance afterwards; an
     * SQLException from getDao is passed to the caller and leaves the field null for a retry.
     */
    public AlarmInfoDao getAlarmInfoDao() throws SQLException {
        if (alarmInfoDao == null) {
            alarmInfoDao = new AlarmInfoDao(getDao(AlarmInfo.class));
        }
        return alarmInfoDao;
    }

    public IrregularDayDao getIrregularDayDao() throws SQLException {
        if (irregularDayDao == null) {
            irregularDayDao = new IrregularDayDao(getDao(IrregularDay.class));
        }
        return irregularDayDao;
    }

    public SentenceDao getSentenceDao() throws SQLException {
        if (sentenceDao == null) {
            sentenceDao = new SentenceDao(getDao(Sentence.class));
        }
        return sentenceDao;
    }
}
