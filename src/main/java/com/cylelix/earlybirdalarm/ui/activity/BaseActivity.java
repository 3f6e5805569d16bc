/*
 * Base for the app's database-backed activities, built on ORMLite's helper activity. onCreate
 * fetches the alarm, irregular-day and sentence DAOs from the database helper, so subclasses can
 * use them once super.onCreate returns, and onDestroy clears them.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.cylelix.earlybirdalarm.database.OrmDbHelper;
import com.cylelix.earlybirdalarm.database.dao.AlarmInfoDao;
import com.cylelix.earlybirdalarm.database.dao.IrregularDayDao;
import com.cylelix.earlybirdalarm.database.dao.SentenceDao;

import java.sql.SQLException;

public abstract class BaseActivity extends OrmLiteBaseActivity<OrmDbHelper> {

	protected SharedPreferences pref = null;
	protected Resources resources = null;
	protected AlarmInfoDao alarmInfoDao;
	protected IrregularDayDao irregularDayDao;
	protected SentenceDao sentenceDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();

		// A failed DAO lookup becomes an unchecked exception, so creation stops instead of
		// continuing with null DAOs.
		try {
			alarmInfoDao = getHelper().getAlarmInfoDao();
			irregularDayDao = getHelper().getIrregularDayDao();
			sentenceDao = getHelper().getSentenceDao();
		} catch (SQLException e) {
			throw new RuntimeException("dao");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		alarmInfoDao = null;
		irregularDayDao = null;
		sentenceDao = null;
	}
}
