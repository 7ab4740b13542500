/*
 * Wraps a ContentResolver for one content URI. find, findAll and count query that URI, adding an
 * id segment or a limit where asked, and insert and update write to it. Writes first pass their
 * values through getInsertValues or getUpdateValues, which stamp the time columns in place.
 * Subclasses supply the default sort order and can use the selection helpers and the transaction
 * calls, which reach AppProvider through the same resolver.
 */
package org.fendetra.bookmarkhome;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base data access over one content URI. The find methods return the cursor already on its first
 * row, or null when nothing matches; the findAll methods return it before the first row.
 */
public abstract class Dao {

    private final Uri mUri;
    private final Context mContext;

    protected Dao(Uri uri, Context context) {
        mUri = uri;
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * findAll uses this whenever the caller passes a null sort order.
     */
    protected abstract String getDefaultSortOrder();

    /**
     * Queries the single-row URI for the id, with no selection and no sort.
     */
    public Cursor find(long id, String[] projection) {
        return first(mContext.getContentResolver().query(
            ContentUris.withAppendedId(mUri, id), projection, null, null, null));
    }

    public Cursor find(String[] projection, String selection, String[] selectionArgs,
                       String sortOrder) {
        // Runs the full query with no limit and keeps only the positioned first row.
        return first(findAll(projection, selection, selectionArgs, sortOrder, null));
    }

    public Cursor findAll(String[] projection, String selection, String[] selectionArgs,
                          String sortOrder, Integer limit) {
        // A null limit queries the plain URI. Otherwise AppProvider appends the limit to it.
        Uri uri = (limit == null) ? mUri : AppProvider.withAppendedLimit(mUri, limit);
        return mContext.getContentResolver().query(uri, projection, selection, selectionArgs,
            sortOrder == null ? getDefaultSortOrder() : sortOrder);
    }

    public int count(String selection, String[] selectionArgs) {
        // count(*) yields one row even when nothing matches, so getInt(0) reads the number, 0
        // included.
        Cursor cursor = find(new String[] {"count(*)"}, selection, selectionArgs, null);
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public Uri insert(ContentValues values) {
        return mContext.getContentResolver().insert(mUri, getInsertValues(values));
    }

    public int update(long id, ContentValues values) {
        return mContext.getContentResolver().update(
            ContentUris.withAppendedId(mUri, id), getUpdateValues(values), null, null);
    }

    protected ContentValues getInsertValues(ContentValues values) {
        // Wraps the single value in an array so both forms share one stamping path.
        return getInsertValues(new ContentValues[] {values})[0];
    }

    /**
     * Stamps each value with the same created and updated time.
     */
    protected ContentValues[] getInsertValues(ContentValues[] values) {
        // The update stamping runs first, so each value already has the updated time that is
        // copied into created. The array is changed in place and returned as is.
        for (ContentValues value : getUpdateValues(values)) {
            value.put(Item.CREATED, value.getAsLong(Item.UPDATED));
        }
        return values;
    }

    protected ContentValues getUpdateValues(ContentValues values) {
        return getUpdateValues(new ContentValues[] {values})[0];
    }

    protected ContentValues[] getUpdateValues(ContentValues[] values) {
        // One time for the whole batch, so every row of a bulk write gets the same updated value.
        final long now = System.currentTimeMillis();
        for (ContentValues value : values) {
            value.put(Item.UPDATED, now);
        }
        return values;
    }

    protected void beginTransaction() {
        AppProvider.beginTransaction(mContext.getContentResolver());
    }

    protected void setTransactionSuccessful() {
        AppProvider.setTransactionSuccessful(mContext.getContentResolver());
    }

    protected void endTransaction() {
        AppProvider.endTransaction(mContext.getContentResolver());
    }

    /**
     * Example: ("type = 0", "parent_id") gives "(type = 0) AND parent_id = ?".
     */
    protected static String withAppendedSelection(String selection, String column) {
        // A null or empty selection yields only the condition: null and "parent_id" give
        // "parent_id = ?". The parentheses keep an OR in the caller's selection from binding to
        // the added condition.
        String condition = column + " = ?";
        return (selection == null || selection.length() == 0) ?
            condition : "(" + selection + ") AND " + condition;
    }

    protected static String[] withAppendedSelectionArgs(String[] selectionArgs, String arg) {
        // Copies the args and puts the new one last, matching the ? that withAppendedSelection
        // puts last. For example, {"0"} and "5" give {"0", "5"}, and null and "5" give {"5"}.
        int length = (selectionArgs == null) ? 0 : selectionArgs.length;
        String[] args = new String[length + 1];
        if (length != 0) {
            System.arraycopy(selectionArgs, 0, args, 0, length);
        }
        args[length] = arg;
        return args;
    }

    private static Cursor first(Cursor cursor) {
        // An empty cursor is closed and turned into null. A null cursor passes through as null,
        // and any other cursor is left on its first row.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }
}
