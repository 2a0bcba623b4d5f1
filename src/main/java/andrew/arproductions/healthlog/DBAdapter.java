/*
 * Keeps a local SQLite store of health log entries: one main log table holds each entry's start
 * time, duration, severity, notes and relief, and five tag kinds each pair a type table of labels
 * with a log table whose rows join a main log _id (record_id) to a type _id. DBAdapter opens the
 * database in its constructor through the nested SQLiteOpenHelper, which creates all eleven tables
 * on first use, and every method then shares that one SQLiteDatabase handle. Writes go through
 * newLog, updateMainLog and deleteTagLogs, each of which also marks a preference as changed. The
 * remaining methods read rows, counts and per-tag statistics, and convertFilterArrayToString
 * builds a WHERE prefix that getMainLogsOrdered accepts.
 */
package andrew.arproductions.healthlog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

public class DBAdapter {

    // Database info
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "healthLog.hdb";

    // Tables
    public static final String MAIN_LOG_TABLE_NAME = "mainLogs";
    public static final String CATEGORY_TYPE_TABLE_NAME = "categoryTypes";
    public static final String CATEGORY_LOG_TABLE_NAME = "categoryLogs";
    public static final String PAIN_TYPE_TABLE_NAME = "painTypes";
    public static final String PAIN_LOG_TABLE_NAME = "painLogs";
    public static final String TRIGGER_TYPE_TABLE_NAME = "triggerTypes";
    public static final String TRIGGER_LOG_TABLE_NAME = "triggerLogs";
    public static final String LOCATION_TYPE_TABLE_NAME = "locationTypes";
    public static final String LOCATION_LOG_TABLE_NAME = "locationLogs";
    public static final String MEDICATION_TYPE_TABLE_NAME = "medicationTypes";
    public static final String MEDICATION_LOG_TABLE_NAME = "medicationLogs";

    // Database table column identifiers
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_TAG_TYPE_ID = "type_id";
    public static final String KEY_TAG_LABEL = "label";
    /**
     * The amount column exists only in the pain and medication log tables.
     */
    public static final String KEY_TAG_AMOUNT = "tagDegree";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_SEVERITY = "severity";
    public static final String KEY_RECORD_ID = "record_id";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_RELIEF = "relief";
    /**
     * Not a column: databaseChange stores this text as the value of the change preference.
     */
    public static final String KEY_DATABASE_CHANGE = "localChange";

    // Column IDs for Main Logs Table
    public static final int COL_ID_HEADACHE_ID = 0;
    public static final int COL_ID_START = 1;
    public static final int COL_ID_DURATION = 2;
    public static final int COL_ID_SEVERITY = 3;
    public static final int COL_ID_NOTES = 4;
    public static final int COL_ID_RELIEF = 5;

    // Table Declarations
    private static final String MAIN_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_START_TIME + " long not null, " +
            KEY_DURATION + " integer not null, " +
            KEY_SEVERITY + " integer not null, " +
            KEY_NOTES + " text, " +
            KEY_RELIEF + " integer);";

    /**
     * Type tables hold only a label per _id; the type_id column of the matching log table refers
     * to that _id.
     */
    private static final String CATEGORY_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_TAG_LABEL + " text not null);";

    /**
     * Log tables link one main log (record_id holds the main log _id) to one type (type_id); a
     * main log can have many rows here.
     */
    private static final String CATEGORY_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_RECORD_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null);";

    private static final String PAIN_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_TAG_LABEL + " text not null);";

    /**
     * Pain and medication log rows also carry a real amount, filled from the second element of
     * each Integer array in saveTagLogsWithAmount.
     */
    private static final String PAIN_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_RECORD_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null, " +
            KEY_TAG_AMOUNT + " real);";

    private static final String TRIGGER_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_TAG_LABEL + " text not null);";

    private static final String TRIGGER_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_RECORD_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null);";

    private static final String LOCATION_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_TAG_LABEL + " text not null);";

    private static final String LOCATION_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_RECORD_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null);";

    private static final String MEDICATION_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_TAG_LABEL + " text not null);";

    private static final String MEDICATION_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key autoincrement, " +
            KEY_RECORD_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null, " +
            KEY_TAG_AMOUNT + " real);";

    private static final String CREATE_HEADACHE_LOG_TABLE = "create table " + MAIN_LOG_TABLE_NAME + MAIN_LOG_TABLE_STRUCTURE;
    private static final String CREATE_CATEGORY_TYPE_TABLE = "create table " + CATEGORY_TYPE_TABLE_NAME + CATEGORY_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_CATEGORY_LOG_TABLE = "create table " + CATEGORY_LOG_TABLE_NAME + CATEGORY_LOG_TABLE_STRUCTURE;
    private static final String CREATE_PAIN_TYPE_TABLE = "create table " + PAIN_TYPE_TABLE_NAME + PAIN_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_PAIN_LOG_TABLE = "create table " + PAIN_LOG_TABLE_NAME + PAIN_LOG_TABLE_STRUCTURE;
    private static final String CREATE_TRIGGER_TYPE_TABLE = "create table " + TRIGGER_TYPE_TABLE_NAME + TRIGGER_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_TRIGGER_LOG_TABLE = "create table " + TRIGGER_LOG_TABLE_NAME + TRIGGER_LOG_TABLE_STRUCTURE;
    private static final String CREATE_LOCATION_TYPE_TABLE = "create table " + LOCATION_TYPE_TABLE_NAME + LOCATION_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_LOCATION_LOG_TABLE = "create table " + LOCATION_LOG_TABLE_NAME + LOCATION_LOG_TABLE_STRUCTURE;
    private static final String CREATE_MEDICATION_TYPE_TABLE = "create table " + MEDICATION_TYPE_TABLE_NAME + MEDICATION_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_MEDICATION_LOG_TABLE = "create table " + MEDICATION_LOG_TABLE_NAME + MEDICATION_LOG_TABLE_STRUCTURE;

    /**
     * The context serves the toasts, the string resources and the default shared preferences; db
     * is the one handle every query and write uses, assigned in the constructor and again by open.
     */
    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Opening happens here, so an adapter is usable straight after construction without calling
     * open; getWritableDatabase runs DatabaseHelper.onCreate when the file has no tables yet.
     */
    public DBAdapter(Context ctx) {
        this.context = ctx;
        dbHelper = new DatabaseHelper(context);

        // Write ahead logging is kept disabled for this database
        db = dbHelper.getWritableDatabase();
        // Turning write-ahead logging off keeps SQLite in rollback journal mode;
        // DatabaseHelper.onOpen does the same on every later open.
        db.disableWriteAheadLogging();
    }

    /**
     * Fetches the writable handle again, for use after close; the helper hands back its cached
     * database while that one is still open.
     */
    public DBAdapter open() throws SQLException {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's database; the db field is not cleared and keeps pointing at the closed
     * handle until open runs again.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Package-private access to the shared handle.
     */
    SQLiteDatabase getDB() {
        return db;
    }

    // Drops the given table and creates it again, empty
    public void reCreateTable(String tableName) {
        // Only the named table is dropped and rebuilt, so its rows are lost while rows in other
        // tables that refer to them by record_id or type_id stay.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        for (String create : new String[]{CREATE_HEADACHE_LOG_TABLE, CREATE_CATEGORY_TYPE_TABLE,
                CREATE_CATEGORY_LOG_TABLE, CREATE_PAIN_TYPE_TABLE, CREATE_PAIN_LOG_TABLE,
                CREATE_TRIGGER_TYPE_TABLE, CREATE_TRIGGER_LOG_TABLE, CREATE_LOCATION_TYPE_TABLE,
                CREATE_LOCATION_LOG_TABLE, CREATE_MEDICATION_TYPE_TABLE, CREATE_MEDICATION_LOG_TABLE}) {
            // Matching up to the opening parenthesis selects the statement for exactly this name;
            // a name outside the eleven tables is dropped if present and nothing is created for
            // it.
            if (create.startsWith("create table " + tableName + " (")) {
                db.execSQL(create);
            }
        }
    }

    // Checks that the main log and pain type tables can be queried
    public boolean verifyDatabase() {
        boolean passedTest = true;
        // Each query is closed straight away, since only whether preparing it throws matters;
        // SQLiteException, raised for a missing table or column, is a subclass of
        // android.database.SQLException.
        try {
            db.rawQuery("SELECT " + KEY_SEVERITY + " FROM " + MAIN_LOG_TABLE_NAME, null).close();
            db.rawQuery("SELECT " + KEY_TAG_LABEL + " FROM " + PAIN_TYPE_TABLE_NAME, null).close();
        } catch (SQLException e) {
            passedTest = false;
        }
        return passedTest;
    }

    // Create a general log with all data as parameters
    boolean newLog(long start, float duration, int severity, ArrayList<Integer> categories, ArrayList<Integer[]> painQualities,
                   ArrayList<Integer> locations, ArrayList<Integer> triggers, ArrayList<Integer[]> medications, String notes, int relief) {
        // Returns false when the main row fails or when any tag list fails; a null list is
        // skipped, and the inserts do not share one transaction, so a main row stays saved even
        // when a later tag insert fails.
        boolean success = true;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_START_TIME, start);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_SEVERITY, severity);
        initialValues.put(KEY_NOTES, notes);
        initialValues.put(KEY_RELIEF, relief);

        // Insert main log and keep its record ID for the tag logs
        long recordID = db.insert(MAIN_LOG_TABLE_NAME, null, initialValues);

        // db.insert returns -1 on failure and the new row ID otherwise; that ID goes into
        // record_id of every tag row below.
        if (recordID != -1) {
            // if main log was created successfully, create all tag logs with record ID to connect to main log record
            if (categories != null && !saveTagLogs(CATEGORY_LOG_TABLE_NAME, categories, recordID)) {
                success = false;
                Toast.makeText(context, "Error saving category data", Toast.LENGTH_LONG).show();
            }
            if (painQualities != null && !saveTagLogsWithAmount(PAIN_LOG_TABLE_NAME, painQualities, recordID)) {
                success = false;
                Toast.makeText(context, "Error saving pain data", Toast.LENGTH_LONG).show();
            }
            if (locations != null && !saveTagLogs(LOCATION_LOG_TABLE_NAME, locations, recordID)) {
                success = false;
                Toast.makeText(context, "Error saving locations data", Toast.LENGTH_LONG).show();
            }
            if (triggers != null && !saveTagLogs(TRIGGER_LOG_TABLE_NAME, triggers, recordID)) {
                success = false;
                Toast.makeText(context, "Error saving triggers data", Toast.LENGTH_LONG).show();
            }
            if (medications != null && !saveTagLogsWithAmount(MEDICATION_LOG_TABLE_NAME, medications, recordID)) {
                success = false;
                Toast.makeText(context, "Error saving medication data", Toast.LENGTH_LONG).show();
            }
        } else {
            success = false;
            Toast.makeText(context, context.getResources().getString(R.string.error_saving), Toast.LENGTH_LONG).show();
        }

        // Mark the local database as changed
        databaseChange();

        // The change preference was written just above whatever the outcome, so a failed save
        // still marks the database as changed.
        return success;
    }

    /**
     * Overwrites the main row with this _id and then replaces its tag rows: every tag row for the
     * record is deleted first and rewritten from the lists, so a null list leaves that tag kind
     * with no rows for this record rather than its old ones. Example: categories [4] on a record
     * that had categories 2 and 3 leaves a single category row with type 4.
     */
    boolean updateMainLog(long rowID, long start, float duration, int severity, ArrayList<Integer> categories, ArrayList<Integer[]> painQualities,
                          ArrayList<Integer> locations, ArrayList<Integer> triggers, ArrayList<Integer[]> medications, String notes, int relief) {
        boolean success = true;
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.put(KEY_START_TIME, start);
        valuesToUpdate.put(KEY_DURATION, duration);
        valuesToUpdate.put(KEY_SEVERITY, severity);
        valuesToUpdate.put(KEY_NOTES, notes);
        valuesToUpdate.put(KEY_RELIEF, relief);

        long result = db.update(MAIN_LOG_TABLE_NAME, valuesToUpdate, KEY_ROW_ID + "=" + rowID, null);

        // Delete all previous tag logs of this record and save the latest ones
        if (result != -1) {
            // deleteTagLogs writes the change preference on each call, so it is written five times
            // here besides the write after the update.
            deleteTagLogs(CATEGORY_LOG_TABLE_NAME, KEY_RECORD_ID + "=" + rowID);
            deleteTagLogs(PAIN_LOG_TABLE_NAME, KEY_RECORD_ID + "=" + rowID);
            deleteTagLogs(LOCATION_LOG_TABLE_NAME, KEY_RECORD_ID + "=" + rowID);
            deleteTagLogs(TRIGGER_LOG_TABLE_NAME, KEY_RECORD_ID + "=" + rowID);
            deleteTagLogs(MEDICATION_LOG_TABLE_NAME, KEY_RECORD_ID + "=" + rowID);

            if (categories != null && !saveTagLogs(CATEGORY_LOG_TABLE_NAME, categories, rowID)){
                success = false;
                Toast.makeText(context, "Error saving category data", Toast.LENGTH_LONG).show();
            }

            if (painQualities != null && !saveTagLogsWithAmount(PAIN_LOG_TABLE_NAME, painQualities, rowID)){
                success = false;
                Toast.makeText(context, "Error saving pain data", Toast.LENGTH_LONG).show();
            }

            if (locations != null && !saveTagLogs(LOCATION_LOG_TABLE_NAME, locations, rowID)){
                success = false;
                Toast.makeText(context, "Error saving locations data", Toast.LENGTH_LONG).show();
            }

            if (triggers != null && !saveTagLogs(TRIGGER_LOG_TABLE_NAME, triggers, rowID)){
                success = false;
                Toast.makeText(context, "Error saving triggers data", Toast.LENGTH_LONG).show();
            }

            if (medications != null && !saveTagLogsWithAmount(MEDICATION_LOG_TABLE_NAME, medications, rowID)){
                success = false;
                Toast.makeText(context, "Error saving medication data", Toast.LENGTH_LONG).show();
            }
        } else {
            success = false;
            Toast.makeText(context, context.getResources().getString(R.string.error_updating), Toast.LENGTH_LONG).show();
        }

        // Mark the local database as changed
        databaseChange();

        return success;
    }

    /**
     * selectionStatement is placed directly before the time clause with nothing in between, so it
     * has to end in a connective such as the trailing AND that convertFilterArrayToString returns.
     * BETWEEN includes both ends: for start 1000 and end 2000, logs at exactly 1000 or 2000 are
     * returned.
     */
    Cursor getMainLogsOrdered(long start, long end, String orderBy, String selectionStatement) {
        String where = (selectionStatement == null) ? "" : selectionStatement;
        where += "(" + KEY_START_TIME + " BETWEEN " + start + " " + "AND " + end + ")";
        return db.query(MAIN_LOG_TABLE_NAME, null, where, null, null, null, orderBy);
    }

    /**
     * One row per list entry, all with the same record_id; duplicates in the list give duplicate
     * rows, and an empty list inserts nothing and returns true. A failed insert does not stop the
     * loop, so later entries are still written.
     */
    private boolean saveTagLogs(String tagLogTableName, ArrayList<Integer> tagTypeIDList, long recordID) {
        boolean success = true;
        for (int i = 0; i < tagTypeIDList.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(KEY_RECORD_ID, recordID);
            values.put(KEY_TAG_TYPE_ID, tagTypeIDList.get(i));
            long result = db.insert(tagLogTableName, null, values);
            if (result < 0)
                success = false;
        }
        return success;
    }

    /**
     * Each array is read as type ID then amount and needs at least two elements; index 0 goes to
     * type_id and index 1 to the real amount column.
     */
    private boolean saveTagLogsWithAmount(String tagLogTableName, ArrayList<Integer[]> tagTypeWithAmountIDList, long recordID) {
        boolean success = true;
        for (int i = 0; i < tagTypeWithAmountIDList.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(KEY_RECORD_ID, recordID);
            values.put(KEY_TAG_TYPE_ID, tagTypeWithAmountIDList.get(i)[0]);
            values.put(KEY_TAG_AMOUNT, tagTypeWithAmountIDList.get(i)[1]);
            long result = db.insert(tagLogTableName, null, values);
            if (result < 0)
                success = false;
        }
        return success;
    }

    // Delete tag logs with WHERE specifier. Assume caller has verified that this is okay operation
    int deleteTagLogs(String tagLogTableName, String whereStatement) {
        // The preference is marked before the delete runs, so it is set even when no rows match;
        // the return value is the number of rows deleted.
        databaseChange();
        return db.delete(tagLogTableName, whereStatement, null);
    }

    /**
     * Returns every row of the given type table with all its columns, sorted by label.
     */
    Cursor getTagTypes(String tagTypeTableName) {
        return db.query(tagTypeTableName, null, null, null, null, null, KEY_TAG_LABEL);
    }

    /**
     * tagID picks the type table through TagHelper and labelID is that table's _id; an empty
     * string comes back when no row has that ID.
     */
    String getTagLabel(int tagID, long labelID) {
        String tagName = "";
        Cursor tagData = db.query(TagHelper.getTagLabelTableName(tagID), new String[]{KEY_TAG_LABEL}, KEY_ROW_ID + "=" + labelID, null, null, null, null);
        if (tagData != null) {
            if (tagData.moveToFirst())
                tagName = tagData.getString(0); // column 0 (KEY_TAG_LABEL)
            tagData.close();
        }
        return tagName;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst always lands on it. The type ID is
     * compared as a quoted literal, which SQLite converts to an integer because type_id has
     * integer affinity.
     */
    long getTotalNumberOfLogsForTag(int tagID, int tagTypeID) {
        long count = 0;
        String statement = "SELECT COUNT(*) FROM " + TagHelper.getTagLogTableName(tagID) + " WHERE " + KEY_TAG_TYPE_ID + " = '" + tagTypeID + "'";
        Cursor data = db.rawQuery(statement, null);
        if (data != null) {
            data.moveToFirst();
            count = data.getLong(0);
            data.close();
        }
        return count;
    }

    /**
     * Runs one main log query per tag row and keeps the largest start_time. Example: tag rows for
     * records with start times 100, 300 and 200 give 300; with no tag rows the result stays 0.
     */
    long getMostRecentLogForTag(int tagID, int tagTypeID) {
        long mostRecentLog = 0;
        Cursor tagLogData = db.query(TagHelper.getTagLogTableName(tagID), new String[]{KEY_RECORD_ID}, KEY_TAG_TYPE_ID + "=" + tagTypeID, null, null, null, null);

        // loop through all logs with tag
        if (tagLogData != null) {
            while (tagLogData.moveToNext()) {
                Cursor mainData = db.query(MAIN_LOG_TABLE_NAME, new String[]{KEY_START_TIME}, KEY_ROW_ID + "=" + tagLogData.getLong(0), null, null, null, null);

                if (mainData != null) {
                    // Should be one item returned for each tag log. Search through each main log to find most recent called time
                    mainData.moveToFirst();
                    long startTime = mainData.getLong(0); // column 0 (since one item returned it's the only one)
                    if (startTime > mostRecentLog)
                        mostRecentLog = startTime;
                }
                if (mainData != null)
                    mainData.close();
            }
            tagLogData.close();
        }
        return mostRecentLog;
    }

    /**
     * The column is chosen by the caller (severity or duration) and read as a float, so
     * fractional durations keep their fraction. The average is taken
     * over tag rows, so a record tagged twice with the same type counts twice. For example,
     * severities 2, 4 and 5 give 11 / 3 ≈ 3.67, and 0 is returned when there are none.
     */
    float getAverageForTag(int tagID, int tagTypeID, String column) {
        float averageLevel = 0;
        Cursor tagLogData = db.query(TagHelper.getTagLogTableName(tagID), new String[]{KEY_RECORD_ID}, KEY_TAG_TYPE_ID + "=" + tagTypeID, null, null, null, null);

        // loop through all logs with tag
        if (tagLogData != null) {
            float total = 0;
            int numRecords = 0;

            while (tagLogData.moveToNext()) {
                Cursor mainLogData = db.query(MAIN_LOG_TABLE_NAME, new String[]{column}, KEY_ROW_ID + "=" + tagLogData.getLong(0), null, null, null, null);

                if (mainLogData != null) {
                    // Should be one item returned for each tag log. Add the value to the total to average at end, and increase size by 1
                    mainLogData.moveToFirst();
                    numRecords++;
                    total += mainLogData.getFloat(0); // column 0 (since one item returned it's the only one)
                    mainLogData.close();
                }
            }

            // Guarding on numRecords keeps a tag with no rows at 0 instead of dividing 0 by 0 into
            // NaN.
            if (numRecords > 0)
                averageLevel = total / numRecords;
        }

        if (tagLogData != null)
            tagLogData.close();

        return averageLevel;
    }

    /**
     * Returns every row of the given tag log table that belongs to the main log with this _id,
     * with all columns.
     */
    public Cursor getTagInfo(String tagTableName, long mainLogID) {
        return db.query(tagTableName, null, KEY_RECORD_ID + "=" + mainLogID, null, null, null, null);
    }

    /**
     * Returns the main log with this _id, or an empty cursor if there is none; its columns line up
     * with the COL_ID constants.
     */
    public Cursor getHeadacheLog(long headacheID) {
        return db.query(MAIN_LOG_TABLE_NAME, null, KEY_ROW_ID + "=" + headacheID, null, null, null, null);
    }

    /**
     * COUNT(*) gives one row even on an empty table, so the result is 0 then.
     */
    public int getTotalNumberOfLogs() {
        int count = 0;
        String statement = "SELECT COUNT(*) FROM " + MAIN_LOG_TABLE_NAME;
        Cursor data = db.rawQuery(statement, null);
        if (data != null) {
            data.moveToFirst();
            count = data.getInt(0);
        }
        if (data != null)
            data.close();

        return count;
    }

    /**
     * MAX over start_time always yields a single row; the value read is the latest start time
     * across all main logs.
     */
    long getMostRecentLog() {
        long recent = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"MAX(" + KEY_START_TIME + ")"}, null, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            recent = data.getLong(0); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return recent;
    }

    /**
     * Averages over every main log; the result goes through Utility.round with 2, which the
     * duration averages below skip.
     */
    float getAverageSeverity() {
        float avg = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"AVG(" + KEY_SEVERITY + ")"}, null, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            avg = (float) Utility.round(data.getFloat(0), 2); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return avg;
    }

    /**
     * The bounds are strict, so a log starting exactly at timeStart or timeEnd is left out, unlike
     * getMainLogsOrdered whose BETWEEN includes both. Example: range 1000 to 2000 with logs at
     * 1000, 1500 and 2000 averages only the one at 1500.
     */
    float getAverageSeverityForRange(long timeStart, long timeEnd) {
        float avg = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"AVG(" + KEY_SEVERITY + ")"}, KEY_START_TIME + ">" + timeStart + " AND " + KEY_START_TIME + "<" + timeEnd, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            avg = (float) Utility.round(data.getFloat(0), 2); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return avg;
    }

    /**
     * Unrounded average of duration over every main log.
     */
    float getAverageDuration() {
        float avg = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"AVG(" + KEY_DURATION + ")"}, null, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            avg = data.getFloat(0); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return avg;
    }

    /**
     * Same strict bounds as getAverageSeverityForRange, but without rounding.
     */
    float getAverageDurationForRange(long timeStart, long timeEnd) {
        float avg = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"AVG(" + KEY_DURATION + ")"}, KEY_START_TIME + ">" + timeStart + " AND " + KEY_START_TIME + "<" + timeEnd, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            avg = data.getFloat(0); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return avg;
    }

    /**
     * Largest severity among logs starting strictly inside the range.
     */
    int getHighestSeverityForRange(long timeStart, long timeEnd) {
        int highest = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"MAX(" + KEY_SEVERITY + ")"}, KEY_START_TIME + ">" + timeStart + " AND " + KEY_START_TIME + "<" + timeEnd, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            highest = data.getInt(0); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return highest;
    }

    /**
     * Smallest severity among logs starting strictly inside the range.
     */
    int getLowestSeverityForRange(long timeStart, long timeEnd) {
        int lowest = 0;
        Cursor data = db.query(MAIN_LOG_TABLE_NAME, new String[]{"MIN(" + KEY_SEVERITY + ")"}, KEY_START_TIME + ">" + timeStart + " AND " + KEY_START_TIME + "<" + timeEnd, null, null, null, null);
        if (data != null) {
            data.moveToFirst();
            lowest = data.getInt(0); // Should only return with value in column 0
        }
        if (data != null)
            data.close();
        return lowest;
    }

    /**
     * Counts the tag rows of each type and returns the label with the highest count; ties append
     * further labels after a newline and a space. Types are visited in label order, so tied labels
     * appear alphabetically. Example: counts A=2, B=3, C=3 give B followed by a newline, a space
     * and C. Unused types are skipped, so null comes back when no type has any rows.
     */
    String getMostCommonTag(int tagID) {
        String tagName = null;
        int mostCommon = 0;
        Cursor tagTypes = db.query(TagHelper.getTagLabelTableName(tagID), null, null, null, null, null, KEY_TAG_LABEL);

        // loop through all types of the tag
        if (tagTypes != null) {
            while (tagTypes.moveToNext()) {
                // getInt(0) reads _id, the first column of every type table, because the type
                // query asked for all columns.
                String statement = "SELECT COUNT(*) FROM " + TagHelper.getTagLogTableName(tagID) + " WHERE " + KEY_TAG_TYPE_ID + " = '" + tagTypes.getInt(0) + "'";
                int count = 0;
                Cursor data = db.rawQuery(statement, null);
                if (data != null) {
                    data.moveToFirst();
                    count = data.getInt(0);
                    data.close();
                }

                // Only check tags that are being used
                if (count != 0) {
                    // Get label name if this is the highest (or same) as stored label
                    if (count >= mostCommon) {
                        Cursor typeData = db.query(TagHelper.getTagLabelTableName(tagID), new String[]{KEY_TAG_LABEL}, KEY_ROW_ID + "=" + tagTypes.getInt(0), null, null, null, null);
                        if (typeData != null) {
                            typeData.moveToFirst();
                            // mostCommon starts at 0 and count is at least 1 here, so the first
                            // used type always takes the strict branch and tagName is set before
                            // anything is appended to it.
                            if (count > mostCommon) {
                                tagName = typeData.getString(0);
                                mostCommon = count;
                            } else if (count == mostCommon) {
                                tagName += "\n " + typeData.getString(0);
                            }
                            typeData.close();
                        }
                    }
                }
            }
        }

        if (tagTypes != null)
            tagTypes.close();

        return tagName;
    }

    // Builds a WHERE prefix selecting every main log that has any of the given tag types
    String convertFilterArrayToString(ArrayList<ArrayList<Integer>> idTypeList) {
        // The outer list index is passed to TagHelper.getTagLogTableName, so position i must hold
        // the type IDs chosen for tag i; an empty inner list skips that tag. Record IDs found
        // under any tag are pooled, so a log matches if it has any chosen type of any tag.
        // Example: [[3, 5], [], [2]] queries tag 0 for type 3 or 5 and tag 2 for type 2.
        ArrayList<Integer> recordIDs = new ArrayList<>();

        // Loop through each TagID; the list index is the tag ID
        for (int i = 0; i < idTypeList.size(); i++) {
            // Search each tag log for type-ids that are searched for and store the logs that the tag is associated with.
            // ids contains all types that are being searched for in one tag type
            ArrayList<Integer> ids = idTypeList.get(i);
            if (ids.size() > 0) {
                // For ids [3, 5] this builds (type_id = '3' OR type_id = '5').
                String statement = "(";
                for (int j = 0; j < ids.size(); j++) {
                    // Each label that is being searched for (within a tag)
                    statement += KEY_TAG_TYPE_ID + " = '" + ids.get(j) + "'";

                    if (j < ids.size() - 1) // not last item so there should be an or keyword
                        statement += " OR ";
                    else
                        statement += ")"; // Final element
                }
                Cursor data = db.query(TagHelper.getTagLogTableName(i), new String[]{KEY_RECORD_ID}, statement, null, null, null, null);

                // Filter out any record IDs that are already stored (possible because of OR logic within a tag & could be carried over)
                while (data.moveToNext()) {
                    // recordIDs holds boxed Integers, so contains compares by value; record IDs
                    // are narrowed from long to int here.
                    if (!recordIDs.contains((int)(data.getLong(0)))) {
                        recordIDs.add((int) (data.getLong(0)));
                    }
                }

                data.close();
            }
        }

        String recordSelectStatement = "";
        if (recordIDs.size() > 0) {
            // Example: record IDs 7, 9 and 12 give ((_id = '7' OR _id = '9' OR _id = '12')) AND
            // with a trailing space.
            recordSelectStatement = "((";
            // Match every record ID that was found
            for (int i = 0; i < recordIDs.size(); i++) {
                recordSelectStatement += KEY_ROW_ID + " = '" + recordIDs.get(i) + "'";

                // A group break comes after the term at index 500, 1000 and so on when more terms
                // follow, so the first group holds 501 terms and later ones 500; 1200 IDs give
                // groups of 501, 500 and 199, joined by OR.
                int remainder = i % 500;
                Utility.log("filter", "i % 500 == 0: " + i + " - " + remainder);

                // Split the OR chain into groups of 500 terms
                if ((i != 0) && (remainder == 0) && (i < recordIDs.size() - 1)) {
                    recordSelectStatement += ") OR (";
                    Utility.log("filter", "recordSelectStatement: " + recordSelectStatement);
                } else if (i < recordIDs.size() - 1) // not last item so there should be an or keyword
                    recordSelectStatement += " OR ";
                else
                    recordSelectStatement += "))";
            }
            // The trailing AND lets getMainLogsOrdered append its time clause directly.
            recordSelectStatement += " AND ";
        } else {
            // If recordIDs is 0 then the no headaches have these qualities and the WHERE statement to get all headaches that match them should return nothing.
            // Create a tag that should never display as a result
            recordSelectStatement = "(" + KEY_ROW_ID + " = '-1') AND ";
        }

        return recordSelectStatement;
    }

    /**
     * Writes the fixed text localChange under the preference key read from the resources, marking
     * that the local database has changed; apply saves it in the background.
     */
    private void databaseChange() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString(context.getResources().getString(R.string.pref_key_current_dropbox_db_version), DBAdapter.KEY_DATABASE_CHANGE).apply();
    }

    /**
     * Creates the schema on first open and disables write-ahead logging on every open; the file
     * name and version come from the outer constants.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file has no version yet; the order of creation does not
            // matter since the tables declare no foreign keys.
            db.execSQL(CREATE_HEADACHE_LOG_TABLE);
            db.execSQL(CREATE_CATEGORY_TYPE_TABLE);
            db.execSQL(CREATE_CATEGORY_LOG_TABLE);
            db.execSQL(CREATE_PAIN_TYPE_TABLE);
            db.execSQL(CREATE_PAIN_LOG_TABLE);
            db.execSQL(CREATE_TRIGGER_TYPE_TABLE);
            db.execSQL(CREATE_TRIGGER_LOG_TABLE);
            db.execSQL(CREATE_LOCATION_TYPE_TABLE);
            db.execSQL(CREATE_LOCATION_LOG_TABLE);
            db.execSQL(CREATE_MEDICATION_TYPE_TABLE);
            db.execSQL(CREATE_MEDICATION_LOG_TABLE);
        }

        @Override
        public void onOpen (SQLiteDatabase db){
            // Disabled before super.onOpen, matching the call in the DBAdapter constructor.
            db.disableWriteAheadLogging();
            super.onOpen(db);
        }

        /**
         * Empty, so raising DATABASE_VERSION would change only the stored version number and leave
         * existing tables and rows as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onDowngrade (SQLiteDatabase db,int oldVersion, int newVersion){

        }
    }
}
