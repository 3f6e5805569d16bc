package com.cylelix.earlybirdalarm.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One calendar day an alarm rings on, stored as the millis of that day's midnight.
 */
@DatabaseTable(tableName = "irregular_days")
public class IrregularDay {

    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "alarm_id")
    private long alarmId;

    @DatabaseField(columnName = "date")
    private long date;

    public void setAlarmId(long alarmId) {
        this.alarmId = alarmId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }
}
