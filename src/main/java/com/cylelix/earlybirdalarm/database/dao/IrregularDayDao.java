/*
 * Stores the one-off dates attached to alarms, one row per date keyed by alarm id, with dates
 * compared as epoch milliseconds. Dates are added in bulk, removed all at once for one alarm, and
 * read back filtered to recent and future ones in ascending order.
 */
package com.cylelix.earlybirdalarm.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cylelix.earlybirdalarm.database.DbContract;
import com.cylelix.earlybirdalarm.database.model.IrregularDay;
import com.cylelix.earlybirdalarm.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class IrregularDayDao extends RuntimeExceptionDao<IrregularDay, Long> {
    public IrregularDayDao(Dao<IrregularDay, Long> dao) {
        super(dao);
    }

    /**
     * Inserts each list entry as its own row, without checking for duplicates or clearing earlier
     * rows; an empty list writes nothing.
     */
    public void insertIrregularDays(long alarmId, List<Long> dateList) {
        for (Long date : dateList) {
            IrregularDay iday = new IrregularDay();
            iday.setAlarmId(alarmId);
            iday.setDate(date);
            create(iday);
        }
    }

    /**
     * Returns true only if at least one row was removed, so false covers both an alarm with no
     * dates and a query error.
     */
    public boolean deleteIrregularDays(long alarmId) {
        DeleteBuilder<IrregularDay, Long> deleteBuilder = deleteBuilder();
        Where<IrregularDay, Long> where = deleteBuilder.where();

        try {
            where.eq(DbContract.IR_DAYS_ALARM_ID, alarmId);
            int cnt = deleteBuilder.delete();
            if (cnt > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            Logger.e(e);
        }
        return false;
    }

    public ArrayList<Long> getIrregularDays(long alarmId) {
        // The cutoff is this moment one day back and dates must be strictly later: at 10:00 today,
        // a date stored as today's midnight passes, while yesterday's midnight, earlier than
        // yesterday 10:00, is dropped.
        GregorianCalendar today = new GregorianCalendar();
        today.add(Calendar.DAY_OF_MONTH, -1);

        ArrayList<Long> result = new ArrayList<>();
        QueryBuilder<IrregularDay, Long> queryBuilder = queryBuilder();
        Where<IrregularDay, Long> where = queryBuilder.where();
        List<IrregularDay> iDays = null;

        try {
            where.eq(DbContract.IR_DAYS_ALARM_ID, alarmId).and().gt(DbContract.IR_DAYS_DATE, today.getTimeInMillis());
            queryBuilder.orderBy(DbContract.IR_DAYS_DATE, true);
            // A query error is ignored and the empty list is returned, the same result as an alarm
            // with no upcoming dates.
            iDays = queryBuilder.query();
            if (iDays != null) {
                for (IrregularDay iday : iDays) {
                    result.add(iday.getDate());
                }
            }
        } catch (SQLException ignored) {
        }
        return result;
    }
}
