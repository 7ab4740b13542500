/*
 * Unlike the system browser provider, update and delete throw here and getType always returns
 * null. query and insert ignore the uri, so every path reaches the one bookmarks table.
 */
package host.browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the system browser's bookmarks and history provider (content://browser/bookmarks),
 * which the Android host here lacks. One SQLite table with the Browser.BookmarkColumns columns the
 * app uses; query (the sort order may end in a LIMIT), insert, and the default bulk insert.
 * Register it with Robolectric.setupContentProvider(BrowserProvider.class, "browser").
 */
public class BrowserProvider extends ContentProvider {
    private static final String TABLE = "bookmarks";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "browser.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "title TEXT,"
                        + "url TEXT,"
                        + "visits INTEGER NOT NULL DEFAULT 0,"
                        + "date INTEGER,"
                        + "created INTEGER,"
                        + "bookmark INTEGER NOT NULL DEFAULT 0,"
                        + "favicon BLOB);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
