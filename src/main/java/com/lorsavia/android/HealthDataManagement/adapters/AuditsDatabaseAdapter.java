/*
 * Records document access audits in one SQLite table, with the document name, an offline flag
 * stored as the text "1" or "0", and an access time stored as "yyyy-MM-dd HH:mm:ss" text. Every
 * instance shares one open-helper singleton. Every method that reads or writes first opens the
 * database when it is null or closed, so callers need not call open() first. Cursor-returning
 * methods position the cursor on its first row and leave closing it to the caller.
 * getRecentDocumentAudits builds a time cutoff from the application's BPA access timeout,
 * hasRecentDocumentAudits turns that into a boolean, and cleanupData removes repeated online rows
 * for the same document.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AuditsDatabaseAdapter {
    private static final String TAG = "AuditsDatabaseAdapter";

    private static final String DB_NAME = "audits.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "audits_table";

    /**
     * Appended to a date-only cutoff so that the whole of that day falls at or before the cutoff.
     */
    private static final String END_OF_DAY_SUFFIX = " 23:59:59";

    private static final String CREATE_TABLE_SQL =
        "create table " + TABLE_NAME + "( _id integer primary key autoincrement, "
            + "doc text," + "offline text," + "accessTime text );";

    public static final String DOC_COLUMN = "doc";
    private static final String OFFLINE_COLUMN = "offline";
    public static final String ACCESS_TIME_COLUMN = "accessTime";

    public static final String COLUMNS[] = {"_id", DOC_COLUMN, OFFLINE_COLUMN,
        ACCESS_TIME_COLUMN};

    /**
     * Fixed-width fields ordered from year down to second make these strings sort in time order,
     * which the text comparison on accessTime in getRecentDocumentAudits depends on.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private final Context context;
    private AuditsOpenHelper dbHelper;
    private SQLiteDatabase db;

    public AuditsDatabaseAdapter(Context context) {
        this.context = context;
        // The helper is a process-wide singleton, so close() on any one adapter closes the
        // database for all of them; the null-or-closed checks in each method reopen it.
        dbHelper = AuditsOpenHelper.getInstance(context);
    }

    /**
     * Close the database connection.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Open the database connection.
     *
     * @return instance of the DatabaseAdapter
     * @throws SQLException exception being thrown
     */
    public AuditsDatabaseAdapter open() throws SQLException {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public synchronized long insertAudit(String doc, String accessTime, boolean offline) {
        DebugLog.debug(TAG, "insertAudit");

        if(db == null || !db.isOpen()) {
            open();
        }

        // fill the contents of the ContentValues with the new audit info
        ContentValues values = new ContentValues();
        values.put(DOC_COLUMN, doc);
        // The flag is kept as the text "1" or "0", and every query compares against these same
        // strings.
        values.put(OFFLINE_COLUMN, offline ? "1" : "0");
        values.put(ACCESS_TIME_COLUMN, accessTime);

        return db.insert(TABLE_NAME, null, values);
    }

    public synchronized long lookupRowId(String doc, boolean offline) {
        DebugLog.debug(TAG, "lookupRowId");

        if(db == null || !db.isOpen()) {
            open();
        }

        // Stays -1 when no row matches; when several rows match, the id of the first row the query
        // returns is used.
        long rowId = -1;
        String query = "select * from " + TABLE_NAME + " where offline=? and doc=?";

        Cursor cursor =
            db.rawQuery(query, new String[] {(offline ? "1" : "0"), doc});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return rowId;
    }

    public synchronized Cursor getAllAudits() {

        if(db == null || !db.isOpen()) {
            open();
        }

        Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public synchronized Cursor getAuditsByOffline(boolean offline) {

        if(db == null || !db.isOpen()) {
            open();
        }

        // The flag is built into the SQL from a boolean, so only the literals 1 or 0 can appear.
        String query = "select * from " + TABLE_NAME + " where offline=" + (offline ? "1" : "0");

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    public synchronized Cursor getAuditById(long id) {
        if(db == null || !db.isOpen()) {
            open();
        }
        String query = "select * from " + TABLE_NAME + " where _id = ?";

        Cursor cursor = db.rawQuery(query, new String[] {"" + id});
        if(cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public synchronized void updateAccessTime(long id, String accessTime) {
        DebugLog.debug(TAG, "updateAccessTime " + id);
        if(db == null || !db.isOpen()) {
            open();
        }
        DebugLog.debug(TAG, "updating time stamp");
        ContentValues values = new ContentValues();
        values.put(ACCESS_TIME_COLUMN, accessTime);

        // The where clause is built from a long id, and the number of updated rows is only logged.
        int rows = db.update(TABLE_NAME, values, "_id=" + id, null);
        DebugLog.debug(TAG, "Update rows: " + rows);
    }

    public synchronized boolean isOfflineRecord(long id) {
        DebugLog.debug(TAG, "isOfflineRecord " + id);
        if(db == null || !db.isOpen()) {
            open();
        }

        // Starts as true and becomes false when no row has this id or when the stored flag is null
        // or "0"; any other stored value counts as offline.
        boolean isOffline = true;
        String query = "select * from " + TABLE_NAME + " where _id = ?";
        Cursor cursor = db.rawQuery(query, new String[] {"" + id});
        if(cursor == null || !cursor.moveToFirst()) {
            isOffline = false;
            if(cursor != null) {
                cursor.close();
            }
        }
        else {
            String offlineStr = cursor.getString(cursor.getColumnIndex(OFFLINE_COLUMN));
            cursor.close();
            if(offlineStr == null || offlineStr.equals("0")) {
                isOffline = false;
            }
        }
        return isOffline;
    }

    public synchronized Cursor getOfflineAudits() {
        return getAuditsByOffline(true);
    }

    public synchronized Cursor getOnlineAudits() {
        return getAuditsByOffline(false);
    }

    public synchronized Cursor getRecentDocumentAudits(String doc, boolean offline) {
        DebugLog.debug(TAG, "getRecentDocumentAudits " + doc + " isOffline: " + offline);
        Calendar currTime = Calendar.getInstance();
        Integer bpaAccessTimeout =
            ((LorsaviaApplication) context.getApplicationContext()).getBpaAccessTimeout();
        String timeCutoff;
        // A negative timeout means seconds back from now, giving an exact cutoff; for example,
        // -3600 gives the time one hour ago. A non-negative timeout means days, giving the end of
        // that day; for example, 2 gives two days ago at 23:59:59, so only rows from yesterday and
        // today pass.
        if (bpaAccessTimeout < 0) {
            currTime.add(Calendar.SECOND, bpaAccessTimeout);
            timeCutoff = timestampFormat.format(currTime.getTime());
        } else {
            currTime.add(Calendar.DATE, -bpaAccessTimeout);
            timeCutoff = dateFormat.format(currTime.getTime()) + END_OF_DAY_SUFFIX;
        }
        DebugLog.debug(TAG, "bpaAccessTimeout: " + bpaAccessTimeout + " timeoutDate: "
            + timeCutoff);

        if(db == null || !db.isOpen()) {
            open();
        }

        // accessTime is compared as text against the cutoff, which relies on both having the same
        // format.
        String query =
            "select * from " + TABLE_NAME
                + " where doc = ? and offline=? and accessTime > ?";

        Cursor cursor =
            db.rawQuery(query, new String[] {doc, (offline ? "1" : "0"), timeCutoff});
        if (cursor != null) {
            DebugLog.debug(TAG, "Returning recentDocumentAudits: " + cursor.getCount());
            cursor.moveToFirst();
        } else {
            DebugLog.debug(TAG, "No recentDocumentAudits found");
        }

        return cursor;
    }

    public synchronized boolean hasRecentDocumentAudits(String doc, boolean offline) {
        Cursor audits = getRecentDocumentAudits(doc, offline);
        boolean hasAccess = false;
        // Only the row count matters here; the cursor is closed in both branches.
        if(audits != null && !audits.isClosed() && audits.getCount() > 0) {
            DebugLog.debug(TAG, "hasRecentDocumentAudits: " + audits.getCount());
            hasAccess = true;
            audits.close();
        }
        else {
            DebugLog.debug(TAG, "NO recentDocumentAudits");
            if(audits != null) {
                audits.close();
            }
        }
        return hasAccess;
    }

    public synchronized void deleteAudit(long id) {
        DebugLog.debug(TAG, "deleteAudit " + id);
        if(db == null || !db.isOpen()) {
            open();
        }

        db.delete(TABLE_NAME, "_id=" + id, null);
    }

    /**
     * Keeps the first online row seen for each document, in cursor order, and deletes every later
     * row with the same document name. Offline rows are not touched. It is not synchronized
     * itself, but each call it makes into the database is.
     */
    public void cleanupData() {
        DebugLog.debug(TAG, "cleanupData ");
        Cursor onlineAudits = getOnlineAudits();
        if (!onlineAudits.isClosed()) {
            int lastDocumentColumn = onlineAudits.getColumnIndex(DOC_COLUMN);
            int rowIdColumn = onlineAudits.getColumnIndex("_id");
            DebugLog.debug(TAG, " Looping over online audits found in db");
            // Iterate over all audits and remove duplicate entries(documents)
            Set<String> parsedDocs = new HashSet<String>();
            while (!onlineAudits.isAfterLast()) {
                String documentName = onlineAudits.getString(lastDocumentColumn);
                long rowId = onlineAudits.getLong(rowIdColumn);
                if (parsedDocs.contains(documentName)) {
                    DebugLog.warning(TAG, "Duplicate entry for " + documentName
                        + " Deleting row_id " + rowId);
                    deleteAudit(rowId);
                } else {
                    parsedDocs.add(documentName);
                }
                onlineAudits.moveToNext();
            }
            onlineAudits.close();
        }
    }

    private static class AuditsOpenHelper extends SQLiteOpenHelper {
    
        /**
         * Created lazily by the first getInstance call, which keeps the context passed to it;
         * later calls ignore their context.
         */
        private static AuditsOpenHelper instance = null;
    
        public static AuditsOpenHelper getInstance(Context ctx) {
            if (instance == null) {
                instance = new AuditsOpenHelper(ctx);
            }
            return instance;
        }
    
        private AuditsOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }
    
        /**
         * Create the table in the database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created. An SQLException is logged and not
            // rethrown.
            try {
                DebugLog.debug(TAG, "Creating database: " + CREATE_TABLE_SQL);
                db.execSQL(CREATE_TABLE_SQL);
            } catch (SQLException e) {
                DebugLog.debug(TAG, e.getMessage());
            }
        }
    
        /**
         * Upgrade the database from one version to another.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // no upgrade yet
        }
    }
}
