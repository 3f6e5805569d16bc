package com.cylelix.earlybirdalarm.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

/**
 * A sentence to read aloud to dismiss an alarm, grouped by category.
 */
@DatabaseTable(tableName = "sentence")
public class Sentence {

    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "category")
    public String category;

    @DatabaseField(columnName = "sentence")
    public String text;

    /**
     * A locale code such as en_US; a sentence the user adds is taken to be in the device's
     * language.
     */
    @DatabaseField(columnName = "language")
    public String language = Locale.getDefault().toString();

    @DatabaseField(columnName = "removable")
    public boolean removable;

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getCategory() {
        return category;
    }

    public boolean isRemovable() {
        return removable;
    }
}
