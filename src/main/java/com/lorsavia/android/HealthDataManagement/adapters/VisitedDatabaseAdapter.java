/*
 * Keeps two SQLite tables in visited.db: one records visited items by CMS id, and one holds
 * bookmarks keyed by a unique article id. open() must be called before any query or write, because
 * it is the only place the database field is set; close() closes the helper. Each adapter instance
 * creates its own helper. Cursor-returning methods move the cursor to the first row and leave
 * closing it to the caller.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsavia.android.HealthDataManagement.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitedDatabaseAdapter {
    private static final String TAG = "DatabaseAdapter";

    private static final String DB_NAME = "visited.db";
    private static final int DB_VERSION = 1;
    private static final String VISITED_TABLE = "visited_links";
    private static final String CMS_ID_COLUMN = "cms_id";

    private static final String BOOKMARKS_TABLE = "bookmarks";
    private static final String ARTICLE_ID_COLUMN = "article_id";
    private static final String IMG_URL_COLUMN = "img_url";
    private static final String FIRST_PAGE_COLUMN = "first_page_number";
    private static final String TITLE_COLUMN = "article_title";
    private static final String SHORT_TITLE_COLUMN = "short_title";
    private static final String TEASER_COLUMN = "article_teaser";
    private static final String SAVED_ON_COLUMN = "saved_on";
    private static final String DOCUMENT_ID_COLUMN = "document_id";

    private static final String CREATE_VISITED_SQL =
        "create table " + VISITED_TABLE + "( _id integer primary key autoincrement, "
            + CMS_ID_COLUMN + " text not null);";

    private static final String CREATE_BOOKMARKS_SQL =
        "create table " + BOOKMARKS_TABLE + "( _id integer primary key autoincrement, "
            + ARTICLE_ID_COLUMN + " text UNIQUE not null, " + IMG_URL_COLUMN
            + " text" + " , " + FIRST_PAGE_COLUMN + " integer" + " , " + TITLE_COLUMN
            + " text" + " , " + SHORT_TITLE_COLUMN + " text" + " , " + TEASER_COLUMN
            + " text" + " , " + DOCUMENT_ID_COLUMN + " integer" + " , " + SAVED_ON_COLUMN
            + " text" + " );";

    private final Context context;
    private VisitedOpenHelper helper;
    private SQLiteDatabase database;

    /**
     * Constructs the database adapter.
     *
     * @param context context to be passed
     */
    public VisitedDatabaseAdapter(Context context) {
        this.context = context;
        helper = new VisitedOpenHelper(context);
    }

    /**
     * Open the database connection.
     *
     * @return instance of the DatabaseAdapter
     * @throws SQLException exception being thrown
     */
    public VisitedDatabaseAdapter open() throws SQLException {
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Close the database connection.
     */
    public void close() {
        helper.close();
    }

    public void markVisited(String cmsId) {

        ContentValues values = new ContentValues();
        values.put(CMS_ID_COLUMN, cmsId);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result is not
        // passed back to the caller.
        database.insert(VISITED_TABLE, null, values);
    }

    public Cursor getVisitedCursor(String cmsId) {
        String[] columns = {CMS_ID_COLUMN,};
        Cursor cursor =
            database.query(VISITED_TABLE, columns, CMS_ID_COLUMN + "=?",
                new String[] {String.valueOf(cmsId)}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public long insertBookmark(String articleId, String imgUrl,
        int firstPage, String title, String shortTitle, String articleTeaser,
        int docId) {
        // Returned as -1 when the insert hits a constraint, such as a duplicate article id; other
        // SQL errors still propagate.
        long row_id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(ARTICLE_ID_COLUMN, articleId);
            values.put(IMG_URL_COLUMN, imgUrl);
            values.put(FIRST_PAGE_COLUMN, firstPage);
            values.put(SHORT_TITLE_COLUMN, shortTitle);
            values.put(TITLE_COLUMN, title);
            values.put(TEASER_COLUMN, articleTeaser);
            values.put(DOCUMENT_ID_COLUMN, docId);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // saved_on is local time in the same text format used for audits.
            values.put(SAVED_ON_COLUMN, dateFormat.format(new Date()));

            row_id = database.insertOrThrow(BOOKMARKS_TABLE, null, values);
        } catch (SQLiteConstraintException sce) {
            DebugLog.debug(TAG, sce.getMessage());
        }
        return row_id;
    }

    public Cursor getBookmarks() {
        // Callers reading by index get this order: article_id 0, img_url 1, first_page_number 2,
        // short_title 3, article_title 4, article_teaser 5, document_id 6, saved_on 7. This
        // differs from the column order in the table.
        String[] columns =
            {ARTICLE_ID_COLUMN, IMG_URL_COLUMN, FIRST_PAGE_COLUMN, SHORT_TITLE_COLUMN,
                TITLE_COLUMN, TEASER_COLUMN, DOCUMENT_ID_COLUMN, SAVED_ON_COLUMN};
        Cursor cursor =
            database.query(BOOKMARKS_TABLE, columns, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public void deleteBookmark(String articleId) {
        // Deleting an article id that has no bookmark changes nothing.
        database.delete(BOOKMARKS_TABLE, ARTICLE_ID_COLUMN + "=?",
            new String[] {String.valueOf(articleId)});
    }

    private static class VisitedOpenHelper extends SQLiteOpenHelper {
        /**
         * Constructor for the DatabaseOpenHelper. sets up the database locally.
         *
         * @param context context to be passed
         */
        public VisitedOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Create the table in the database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created in one try block, so a failure on the first skips the
            // second, and the error is only logged.
            try {
                DebugLog.debug(TAG, "Creating database: " + CREATE_VISITED_SQL);
                db.execSQL(CREATE_VISITED_SQL);
                db.execSQL(CREATE_BOOKMARKS_SQL);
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
