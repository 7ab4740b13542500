/*
 * Content provider over a single SQLite table, "items", addressed as items for the whole table or
 * items/<id> for one row, plus a transaction uri. On that uri, insert, update and delete mean
 * begin, mark successful and end a transaction on the writable database, and the static helpers
 * wrap these calls, which must run in that order. Whole-table queries accept a "limit" query
 * parameter built by withAppendedLimit. Update and delete on items always call notifyChange;
 * inserts do so only after a row is written. Query cursors watch their own uri. DatabaseHelper
 * creates the version-5 schema and adds columns step by step to older databases.
 */
package org.fendetra.bookmarkhome;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class AppProvider extends ContentProvider {
    static final String AUTHORITY = "org.fendetra.bookmarkhome";
    static final String TABLE_ITEMS = "items";
    /**
     * Path of the transaction uri, which controls transactions instead of naming a table.
     */
    static final String TRANSACTION = "transaction";
    /**
     * Name of the row-limit query parameter, read only for whole-table queries.
     */
    public static final String LIMIT = "limit";
    public static final Uri TRANSACTION_URI =
            Uri.parse("content://" + AUTHORITY + "/" + TRANSACTION);
    private static final int URI_MATCH_TRANSACTION = 0;
    private static final int URI_MATCH_ITEMS = 1;
    private static final int URI_MATCH_ITEMS_ID = 2;
    /**
     * The NO_MATCH root sends unregistered uris to the default branches, which throw.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, TRANSACTION, URI_MATCH_TRANSACTION);
        URI_MATCHER.addURI(AUTHORITY, TABLE_ITEMS, URI_MATCH_ITEMS);
        // "#" matches only a numeric segment, so items/42 matches but items/abc does not.
        URI_MATCHER.addURI(AUTHORITY, TABLE_ITEMS + "/#", URI_MATCH_ITEMS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Opening is deferred: the database is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The transaction uri has no type and throws here like an unknown uri.
        String type;
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_ITEMS:
                type = "vnd.android.cursor.dir/vnd.fendetra.bookmarkhome.items";
                break;
            case URI_MATCH_ITEMS_ID:
                type = "vnd.android.cursor.item/vnd.fendetra.bookmarkhome.items";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        String limit = null;
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_ITEMS:
                // The limit string goes to SQLite unchanged, so items?limit=10 returns at most 10
                // rows; null means no limit.
                limit = uri.getQueryParameter(LIMIT);
                break;
            case URI_MATCH_ITEMS_ID:
                // The single-row form narrows the selection to that id while keeping the caller's
                // selection.
                long rowID = ContentUris.parseId(uri);
                selection = appendRowId(selection, rowID);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        List<String> pathSegments = uri.getPathSegments();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The table name is the first path segment, which is "items" for every uri that reaches
        // this line.
        Cursor cursor = db.query(pathSegments.get(0), projection,
                selection, selectionArgs, null, null,
                sortOrder, limit);
        // Lets the returned cursor be told when a change is notified on this uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            // Opens a transaction on the helper's writable database; later writes through the
            // provider join it until endTransaction.
            case URI_MATCH_TRANSACTION:
                db.beginTransaction();
                break;
            case URI_MATCH_ITEMS:
                String tableName = uri.getPathSegments().get(0);
                // insertOrThrow throws an SQLException on failure instead of returning -1.
                long id = db.insertOrThrow(tableName, null, values);
                if (id != -1) {
                    // The new row uri is built from Item.CONTENT_URI, not from the request uri.
                    newUri = ContentUris.withAppendedId(Item.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(newUri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return newUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int insertedCount = 0;
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_ITEMS:
                List<String> pathSegments = uri.getPathSegments();
                String tableName = pathSegments.get(0);
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // All rows go into one transaction, so they are kept or dropped together.
                db.beginTransaction();
                try {
                    // On the first row whose insert returns -1, this returns 0; finally then ends
                    // the transaction without marking it successful, so every row is rolled back
                    // and no change is notified.
                    for (int i = 0, count = values.length; i < count; i++)
                        if (db.insert(tableName, null, values[i]) < 0)
                            return insertedCount;
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(uri, null);
                // On success the count equals the array length, so 3 values give 3.
                insertedCount = values.length;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return insertedCount;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        int updatedCount = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch(URI_MATCHER.match(uri)) {
            case URI_MATCH_TRANSACTION:
                // Marks the open transaction successful; values and selection are ignored and 0 is
                // returned.
                db.setTransactionSuccessful();
                break;
            case URI_MATCH_ITEMS_ID:
                // Falls through into the table case with the selection narrowed to the id.
                long rowID = ContentUris.parseId(uri);
                selection = appendRowId(selection, rowID);
            case URI_MATCH_ITEMS:
                List<String> pathSegments = uri.getPathSegments();
                updatedCount = db.update(pathSegments.get(0), values, selection, selectionArgs);
                // Observers are notified on the request uri even when no row changed.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return updatedCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedCount = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch(URI_MATCHER.match(uri)) {
            case URI_MATCH_TRANSACTION:
                // Commits if the transaction was marked successful, otherwise rolls back; 0 is
                // returned.
                db.endTransaction();
                break;
            case URI_MATCH_ITEMS_ID:
                long rowID = ContentUris.parseId(uri);
                // Falls through like update, narrowing the delete to that id.
                selection = appendRowId(selection, rowID);
            case URI_MATCH_ITEMS:
                List<String> pathSegments = uri.getPathSegments();
                deletedCount = db.delete(pathSegments.get(0), selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return deletedCount;
    }

    /**
     * Call beginTransaction, then the writes, then setTransactionSuccessful, then endTransaction;
     * each goes through the resolver to this provider.
     */
    public static void beginTransaction(ContentResolver cr) {
        cr.insert(AppProvider.TRANSACTION_URI, null);
    }

    public static void setTransactionSuccessful(ContentResolver cr) {
        cr.update(AppProvider.TRANSACTION_URI, null, null, null);
    }

    public static void endTransaction(ContentResolver cr) {
        cr.delete(AppProvider.TRANSACTION_URI, null, null);
    }

    public static Uri withAppendedLimit(Uri contentUri, int limit) {
        return contentUri
                .buildUpon()
                .appendQueryParameter(LIMIT, String.valueOf(limit))
                .build();
    }

    /**
     * rowID 7 with "screen = ?" gives "_id = 7 AND (screen = ?)", and a null or empty selection
     * gives "_id = 7"; the parentheses keep an OR in the caller's selection inside the id check.
     */
    private String appendRowId(String selection, long rowID) {
        return "_id = " + rowID +
                (TextUtils.isEmpty(selection) ? "" :
                        " AND ("
                                + selection
                                + ")");
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "bookmarkhome.db";
        /**
         * Raising this number makes onUpgrade run on existing databases the next time they open.
         */
        private static final int DATABASE_VERSION = 5;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New databases get the full version-5 schema here, and onUpgrade does not run for
            // them.
            db.execSQL("CREATE TABLE " + TABLE_ITEMS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "screen INTEGER,"
                    + "title TEXT,"
                    + "sort_order INTEGER,"
                    + "icon BLOB,"
                    + "captured INTEGER,"
                    + "created INTEGER,"
                    + "updated INTEGER,"
                    + "parent_id INTEGER,"
                    + "uri TEXT,"
                    + "open_in TEXT,"
                    + "visits INTEGER,"
                    + "opened INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps add up: a version-2 database runs all three blocks, and a version-4
            // database runs only the last.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN "
                        + "open_in TEXT");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN "
                        + "visits INTEGER");
                db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN "
                        + "opened INTEGER");
            }
            if (oldVersion < 5) {
                // SQLite accepts a NOT NULL column in ALTER TABLE only with a non-null default,
                // which 0 supplies to existing rows.
                db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN "
                        + "type INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_ITEMS + " ADD COLUMN "
                        + "parent_id INTEGER");
            }
        }
    }
}
