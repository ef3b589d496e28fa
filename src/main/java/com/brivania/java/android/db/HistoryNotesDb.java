/*
 * Maps one row of the HistoryNotes table: a note with its parent id, type, action text and a date
 * kept as a string. The SDK constructor routes the date through setDate. setDate tries to parse it
 * with the app's configured date and time pattern and, on success, stores it reformatted for the
 * device locale, keeping the raw text otherwise. save() upserts by webid, reusing the local id of
 * an existing row so the update lands on it.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.HistoryNotes;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Database Table: HistoryNotes
 */
@DatabaseTable(tableName = "HistoryNotes")
public class HistoryNotesDb extends EntityDb implements Serializable {
    // =================================================================================================================
    // Class constants
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 172438760754744489L;

    // =================================================================================================================
    // Database table columns
    // -----------------------------------------------------------------------------------------------------------------
    @DatabaseField(columnName = "date")
    private String date;
    /**
     * Local key. On the update path of save() it is replaced by the id of the row found by webid.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "webid")
    private int webid;
    @DatabaseField(columnName = "parentid")
    private int parentid;
    @DatabaseField(columnName = "type")
    private String type;
    @DatabaseField(columnName = "action")
    private String action;
    @DatabaseField(columnName = "notes")
    private String notes;

    // =================================================================================================================
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public HistoryNotesDb() {
        // Nothing to do
    }

    /**
     * Constructor with SDK record parameter
     * @param record -
     *            HistoryNotes SDK object
     */
    public HistoryNotesDb(HistoryNotes record) {
        super(record);

        // -----------------------------------------------------------------------------------------------------------------
        // Set database table columns
        // -----------------------------------------------------------------------------------------------------------------
        id = record.getId();
        webid = record.getWebid();
        parentid = record.getParentid();
        type = record.getType();
        // setDate is used instead of a plain assignment so the incoming date is normalized to the
        // locale format at construction time.
        setDate(record.getDate());
        action = record.getAction();
        notes = record.getNotes();
    }

    // =================================================================================================================
    // Public interface
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean save() {
        boolean retval = false;

        try {
            Dao<HistoryNotesDb, Integer> daoEntity = DaoManager.getInstance().getDao(HistoryNotesDb.class);
            // webid is the only match key; if several rows share it, the first one returned is the
            // one updated.
            List<HistoryNotesDb> recs = daoEntity.queryForEq("webid", this.webid);
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                HistoryNotesDb tmp = recs.get(0);
                id = tmp.id;
                // ORMLite updates by primary key, so the id copied just above is what stops this
                // from touching any other row.
                daoEntity.update(this);
            }

            // Unlike the form permission rows, no custom fields are saved here before reporting
            // success.
            retval = true;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return retval;
    }

    // =================================================================================================================
    // Getters & Setters
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    /**
     * Builds the parse pattern from the tm_date_format flag and the use_24hour_clock flag, joined
     * by one space. Locale.US fixes how any month or day names in that pattern are read,
     * independent of the device locale. Parsing is delegated to DateTimeHelper with this
     * formatter, and a ParseException it raises reaches the caller.
     */
    public Date getDateTime() throws ParseException {
        String pattern = DateTimeHelper.createDatePatternForSDF(AppSettings.getFlagValue("tm_date_format"));
        pattern += " ";
        pattern += DateTimeHelper.createTimePatternForSDF(AppSettings.getBoolFlag("use_24hour_clock"));

        return DateTimeHelper.createDateFromString(getDate(), new SimpleDateFormat(pattern, Locale.US));
    }

    /**
     * The raw value is stored first because getDateTime reads it back through getDate(); the
     * conversion then overwrites it only when it yields text. Example: a string written in the
     * configured pattern is replaced by its locale rendering, while a string rejected with
     * ParseException stays exactly as given.
     */
    public void setDate(String date) {
        this.date = date;

        // Starts empty so that a failed parse falls through the check below and leaves the raw
        // value in place.
        String localeDate = "";
        try {
            localeDate = DateTimeHelper.getDateInLocaleFormat(getDateTime());
        }
        catch (ParseException e) {
            // Keep the date as given when it cannot be parsed
        }

        // An empty conversion result is treated like a failure and also keeps the raw string.
        if (!localeDate.isEmpty()) {
            this.date = localeDate;
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

}
