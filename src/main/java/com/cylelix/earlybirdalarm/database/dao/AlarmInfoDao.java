/*
 * Reads and writes alarm rows through ORMLite's unchecked wrapper, which turns most database
 * errors into runtime exceptions. The list and single readers attach each alarm's upcoming
 * irregular dates through the IrregularDayDao the caller passes in. The row with NAP_TIMER_ID is
 * treated apart: deleteAlarm refuses it and the list reader leaves it out.
 */
package com.cylelix.earlybirdalarm.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cylelix.earlybirdalarm.database.DbContract;
import com.cylelix.earlybirdalarm.database.model.AlarmInfo;
import com.cylelix.earlybirdalarm.model.AlarmTime;
import com.cylelix.earlybirdalarm.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlarmInfoDao extends RuntimeExceptionDao<AlarmInfo, Long> {
    public AlarmInfoDao(Dao<AlarmInfo, Long> dao) {
        super(dao);
    }

    /**
     * Builds an unsaved object with only the time set; nothing is written until it is passed to
     * newAlarm.
     */
    public AlarmInfo loadDefaultAlarmInfo(AlarmTime alarmTime) {
        AlarmInfo info = new AlarmInfo();
        info.setTime(alarmTime);
        return info;
    }

    /**
     * Returns the id read back from the object after create has inserted it.
     */
    public long newAlarm(AlarmInfo info) {
        create(info);
        return info.getAlarmId();
    }

    /**
     * Returns true only when a row was removed; the fixed id 1 and ids with no row both give
     * false. The alarm's irregular-day rows are not touched here.
     */
    public boolean deleteAlarm(long alarmId) {
        if (alarmId != DbContract.NAP_TIMER_ID) {
            int cnt = deleteById(alarmId);
            if (cnt > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean enableAlarm(long alarmId, boolean enabled) {
        AlarmInfo alarmInfo = queryForId(alarmId);
        alarmInfo.setEnabled(enabled);
        // update matches on the object's id and returns the changed-row count, so 0 means no row
        // matched.
        int rowsUpdated = update(alarmInfo);
        if (rowsUpdated == 0) {
            return false;
        } else {
            return true;
        }
    }

    public List<Long> getEnabledAlarms() {
        List<AlarmInfo> alarmList = queryForEq(DbContract.ALARMS_COL_ENABLED, true);
        List<Long> result = new ArrayList<>();

        if (alarmList != null) {
            for (AlarmInfo alarm : alarmList) {
                result.add(alarm.getAlarmId());
            }
        }

        return result;
    }

    /**
     * Updates the row whose id is stored in newInfo and returns the changed-row count.
     */
    public int writeAlarmInfo(long alarmId, AlarmInfo newInfo, boolean renewIrrDays) {
        return update(newInfo);
    }

    public List<AlarmInfo> readAlarmInfo(IrregularDayDao irrDayDao) {
        QueryBuilder<AlarmInfo, Long> queryBuilder = queryBuilder();
        Where<AlarmInfo, Long> where = queryBuilder.where();
        List<AlarmInfo> alarmList = null;

        try {
            where.ne(DbContract.ALARMS_COL__ID, DbContract.NAP_TIMER_ID);
            queryBuilder.orderBy(DbContract.ALARMS_COL_TIME, true);
            alarmList = queryBuilder.query();

            if (alarmList != null) {
                for (AlarmInfo alarm : alarmList) {
                    alarm.setIrregularDays(irrDayDao.getIrregularDays(alarm.getAlarmId()));
                }
            }

        } catch (SQLException e) {
            Logger.e(e);
            alarmList = null;
        }

        return alarmList;
    }

    /**
     * Unlike the list reader, this returns the fixed alarm too when asked for its id.
     */
    public AlarmInfo readAlarmInfo(long alarmId, IrregularDayDao irrDayDao) {
        AlarmInfo alarmInfo = queryForId(alarmId);
        // Null when no alarm has this id, e.g. one deleted while it rang.
        if (alarmInfo != null) {
            ArrayList<Long> irrList = irrDayDao.getIrregularDays(alarmInfo.getAlarmId());
            alarmInfo.setIrregularDays(irrList);
        }
        return alarmInfo;
    }
}
