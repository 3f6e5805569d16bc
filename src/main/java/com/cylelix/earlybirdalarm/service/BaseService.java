package com.cylelix.earlybirdalarm.service;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.cylelix.earlybirdalarm.database.OrmDbHelper;
import com.cylelix.earlybirdalarm.database.dao.AlarmInfoDao;
import com.cylelix.earlybirdalarm.database.dao.IrregularDayDao;

import java.sql.SQLException;

/**
 * Base for services needing the ORMLite helper; subclasses get their DAOs ready after
 * super.onCreate, as BaseActivity does for activities.
 */
public abstract class BaseService extends OrmLiteBaseService<OrmDbHelper> {

    protected AlarmInfoDao alarmInfoDao;
    protected IrregularDayDao irregularDayDao;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            alarmInfoDao = getHelper().getAlarmInfoDao();
            irregularDayDao = getHelper().getIrregularDayDao();
        } catch (SQLException e) {
            throw new RuntimeException("dao");
        }
    }
}
