/*
 * Data access for home-screen items (bookmarks and folders) stored under the app's items content
 * URI, built on Dao with a fresh Item instance for each static call. Top-level items are placed by
 * screen and sort_order, and folder children by parent_id and sort_order; getInsertValues fills in
 * free slots when a caller gives none. Multi-step writes run between the dao's beginTransaction
 * and endTransaction, and are marked successful only when every step affected the rows it
 * expected. Import and export copy bookmarks to and from the platform browser provider, leaving
 * out URIs already on the other side. Importer and Exporter run those two on an AsyncTask and pass
 * the result to a listener.
 */
package org.fendetra.bookmarkhome;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.Browser;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Item extends Dao {

    public static final String TAG = Item.class.getSimpleName();
    public static final Uri CONTENT_URI = Uri.parse("content://org.fendetra.bookmarkhome/items");

    private Item(Uri uri, Context context) {
        super(uri, context);
    }

    @Override
    protected String getDefaultSortOrder() {
        return DEFAULT_ORDER;
    }

    /**
     * Every static helper builds a new instance through here, so no dao state is shared between
     * calls.
     */
    private static Item getInstance(Context context) {
        return new Item(CONTENT_URI, context);
    }

    /**
     * Values of the TYPE column.
     */
    public static final int TYPE_BOOKMARK = 0;
    public static final int TYPE_FOLDER = 1;

    public static final String _ID = BaseColumns._ID;
    public static final String _COUNT = BaseColumns._COUNT;

    public static final String TITLE = "title";
    public static final String SCREEN = "screen";
    public static final String SORT_ORDER = "sort_order";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String URI  = "uri";
    public static final String PARENT_ID = "parent_id";
    public static final String ICON = "icon";
    public static final String TYPE = "type";
    public static final String OPEN_IN = "open_in";
    public static final String VISITS = "visits";
    public static final String OPENED = "opened";
    public static final String CAPTURED = "captured";

    /**
     * Orders by screen, then by slot within the screen; the reversed form puts the most recently
     * placed slot first, which the last-item lookups rely on.
     */
    public static final String DEFAULT_ORDER =
        SCREEN + ", " +
        SORT_ORDER;

    public static final String REVERSED_ORDER =
        SCREEN + " DESC, " +
        SORT_ORDER + " DESC";

    public static Cursor find(Context context, long id, String[] projection) {
        return getInstance(context).find(id, projection);
    }

    public static Cursor find(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getInstance(context).find(projection, selection, selectionArgs, sortOrder);
    }

    /**
     * With REVERSED_ORDER the first row is the item in the highest screen and slot.
     */
    public static Cursor findLast(Context context, String[] projection) {
        return find(context, projection, null, null, REVERSED_ORDER);
    }

    /**
     * The first row is the folder child with the highest sort_order.
     */
    public static Cursor findLastByParentId(Context context, long parentId, String[] projection) {
        final String selection = Item.PARENT_ID + " = ?";
        final String[] selectionArgs = new String[] {String.valueOf(parentId)};
        return find(context, projection, selection, selectionArgs, REVERSED_ORDER);
    }

    public static Cursor findAll(Context context, String[] projection) {
        return findAll(context, projection, null, null, null);
    }

    public static Cursor findAll(Context context, String[] projection,
                                 String selection, String[] selectionArgs, String sortOrder) {

        return findAll(context, projection, selection, selectionArgs, sortOrder, null);
    }

    public static Cursor findAll(Context context, String[] projection,
                                 String selection, String[] selectionArgs, String sortOrder,
                                 Integer limit) {

        // A null order falls back to screen then slot, so every findAll overload returns items in
        // layout order unless told otherwise.
        sortOrder = sortOrder == null ? DEFAULT_ORDER: sortOrder;
        Item dao = getInstance(context);
        return dao.findAll(projection, selection, selectionArgs, sortOrder, limit);
    }

    public static Cursor findAllTop(Context context, String[] projection) {
        // Items with a NULL parent_id are those outside any folder.
        return findAll(context, projection, PARENT_ID + " IS NULL", null, null);
    }

    public static Cursor findAllBookmarks(Context context, String[] projection) {
        return findAllBookmarks(context, projection, null, null, null);
    }

    public static Cursor findAllBookmarks(Context context, String[] projection,
                                          String selection, String[] selectionArgs, String sortOrder) {
        // The column and its matching argument are added together, so the selection stays paired
        // with its argument list.
        selection = withAppendedSelection(selection, TYPE);
        selectionArgs = withAppendedSelectionArgs(selectionArgs, String.valueOf(TYPE_BOOKMARK));
        return findAll(context, projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor findAllByParentId(Context context, long parentId, String[] projection) {
        return findAllByParentId(context, parentId, projection, null, null, null);
    }

    public static Cursor findAllByParentId(Context context, long parentId, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        return findAllByParentId(context, parentId, projection, selection, selectionArgs, sortOrder, null);
    }

    public static Cursor findAllByParentId(Context context, long parentId, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, Integer limit) {

        selection = withAppendedSelection(selection, PARENT_ID);
        selectionArgs = withAppendedSelectionArgs(selectionArgs, String.valueOf(parentId));

        return findAll(context, projection, selection, selectionArgs, sortOrder, limit);
    }

    public static int count(Context context, String selection, String[] selectionArgs) {
        return getInstance(context).count(selection, selectionArgs);
    }

    public static int countByParentId(Context context, long parentId, String selection, String[] selectionArgs) {
        selection = withAppendedSelection(selection, PARENT_ID);
        selectionArgs = withAppendedSelectionArgs(selectionArgs, String.valueOf(parentId));
        return count(context, selection, selectionArgs);
    }

    /**
     * Returns null only when find gives no cursor.
     */
    public static Long getParentId(Context context, long id) {

        Cursor item = find(context, id, new String[] {PARENT_ID});
        Long parentId = null;
        if (item != null) {
            parentId = item.getLong(item.getColumnIndex(PARENT_ID));
            item.close();
        }
        return parentId;
    }

    public static String getTitle(Context context, long id) {

        Cursor item = find(context, id, new String[] {TITLE});
        String title = null;
        if (item != null) {
            title = item.getString(item.getColumnIndex(TITLE));
            item.close();
        }
        return title;
    }

    public static Uri insert(Context context, ContentValues values) {
        return getInstance(context).insert(values);
    }

    public static int update(Context context, long id, ContentValues values) {
        return getInstance(context).update(id, values);
    }

    /**
     * Moves a bookmark to the end of a folder: it takes the slot after the folder's last child, or
     * 0 if the folder is empty, and clears its screen, since folder children are placed by parent.
     * The transaction commits only if exactly one row changed, and the row count is returned.
     */
    public static int updateBookmarkInFolder(Context context, long bookmarkId, long folderId) {

        final Item dao = getInstance(context);
        int count = 0;

        dao.beginTransaction();
        try {
            int sortOrder = 0;
            Cursor item = findLastByParentId(context, folderId,
                new String[] {_ID, SORT_ORDER});
            if (item != null) {
                // E.g. if the folder's last child has sort_order 4, the moved bookmark gets 5.
                sortOrder = item.getInt(item.getColumnIndex(SORT_ORDER)) + 1;
                item.close();
            }

            ContentValues itemValues = new ContentValues();
            itemValues.put(SORT_ORDER, sortOrder);
            itemValues.putNull(SCREEN);
            itemValues.put(PARENT_ID, folderId);

            count = update(context, bookmarkId, itemValues);
            if (count == 1)
                dao.setTransactionSuccessful();

        } finally {
            dao.endTransaction();
        }
        return count;
    }

    public static int bulkUpdate(Context context, ContentValues[] values) {

        ContentResolver resolver = context.getContentResolver();
        final Item dao = getInstance(context);

        values = dao.getUpdateValues(values);
        int count = 0;
        dao.beginTransaction();
        try {
            // Each entry must carry _ID; one without it throws, and finally ends the transaction
            // without marking it successful.
            for (ContentValues item : values) {
                Long id = item.getAsLong(Item._ID);
                if (id == null)
                    throw new IllegalArgumentException("Invalid values: " + item);

                Uri uri = ContentUris.withAppendedId(Item.CONTENT_URI, id);
                // On the first update that matches no row, this returns the count, which is still
                // 0, and the transaction ends without success.
                if (resolver.update(uri, item, null, null) == 0)
                    return count;
            }
            dao.setTransactionSuccessful();
            // The full length is reported only after every update changed a row.
            count = values.length;

        } finally {
            dao.endTransaction();
        }

        return count;
    }

    /**
     * Counts the visit and stamps the open time before launching a VIEW intent for the stored URI.
     * NEW_TASK lets the intent start from a context that is not an activity. OPEN_IN holds a
     * flattened component name; when it is null or empty the system picks the handler.
     */
    public static void open(Context context, long id) {
        Cursor item = find(context, id, new String[] {_ID, URI, OPEN_IN, VISITS});
        if (item != null) {
            String uri = item.getString(item.getColumnIndex(URI));
            String openIn = item.getString(item.getColumnIndex(OPEN_IN));
            int visits = item.getInt(item.getColumnIndex(VISITS));
            item.close();

            ContentValues values = new ContentValues();
            values.put(VISITS, ++visits);
            values.put(OPENED, System.currentTimeMillis());

            update(context, id, values);

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (openIn != null && openIn.length() != 0)
                intent.setComponent(ComponentName.unflattenFromString(openIn));

            context.startActivity(intent);
        }
    }

    /**
     * Seeds the table from AppSettings.INITIAL_DATA, where each row is a title, a URI and the name
     * of a capture image under ASSETS_CAPTURES; each capture is turned into an icon. Returns the
     * bulkInsert count.
     */
    public static int insertInitialData(Context context) {

        final IconManager iconManager = IconManager.get(context);
        final AssetManager assets = context.getAssets();
        final int cellMaxCount = AppSettings.getMaxCellsPerScreen(context);
        final int cellXCount = AppSettings.getCellX(context);

        final String data[][] = AppSettings.INITIAL_DATA;
        final int size = data.length;
        final ContentValues[] values = new ContentValues[size];

        int screen = -1;
        int sortOrder = 0;
        final long now = System.currentTimeMillis();

        for (int i = 0; i < size; i++) {

            // Because && binds tighter than ||, screen -1 holds only one row of cellXCount items,
            // and later screens hold cellMaxCount each; e.g. with 4 and 16, 22 entries give 4 on
            // screen -1, 16 on screen 0 and 2 on screen 1.
            if (screen == -1 && sortOrder >= cellXCount || sortOrder >= cellMaxCount) {
                screen++;
                sortOrder = 0;
            }

            String[] d = data[i];

            String title = d[0];
            String uri = d[1];
            String capture = d[2];

            final Bitmap bmp, icon;
            try {
                InputStream is = assets.open(AppSettings.ASSETS_CAPTURES + "/" + capture);
                bmp =  BitmapFactory.decodeStream(is);
                icon = iconManager.createIcon(bmp);
                is.close();
            } catch (Exception e) {
                // Any asset or icon failure aborts the whole seed before anything is inserted.
                throw new RuntimeException("Error: " + e);
            }

            ContentValues item = new ContentValues();
            item.put(TITLE, title);
            item.put(URI, uri);
            item.put(Item.ICON, bitmapToBytes(icon));
            item.put(SCREEN, screen);
            // The post-increment stores the current slot and then moves to the next one.
            item.put(SORT_ORDER, sortOrder++);
            item.put(CAPTURED, now);
            item.put(CREATED, now);
            item.put(UPDATED, now);
            values[i] = item;
        }

        ContentResolver resolver = context.getContentResolver();
        return resolver.bulkInsert(CONTENT_URI, values);
    }

    /**
     * Copies browser bookmarks with valid network URLs into the table, skipping any URL already
     * stored as an item bookmark. The inserted values come back with their new _ID added. The
     * result is an empty array when there is nothing to import, and null if any insert throws.
     */
    public static ContentValues[] importBookmarks(Context context) {

        final Item dao = getInstance(context);
        final ContentResolver resolver = context.getContentResolver();

        String selection = Browser.BookmarkColumns.BOOKMARK + " = 1"; // NOTE: true(non 0)
        String[] selectionArgs;

        // store duplicated uri items for avoid duplication
        final Cursor dupItems = findAllBookmarks(context, new String[] {URI});

        final int size = dupItems.getCount();
        // Sized to the number of stored bookmarks; when that is zero the empty array goes with a
        // selection that has no placeholders.
        selectionArgs = new String[size]; // set size only

        if (size != 0) {
            int uriIndex = dupItems.getColumnIndexOrThrow(URI);
            StringBuffer where = new StringBuffer(selection)
                .append(" AND ")
                .append(Browser.BookmarkColumns.URL)
                .append(" NOT IN (");
            // One placeholder per stored URI, filled at the cursor's position; e.g. two stored
            // URIs give "... AND url NOT IN (?, ?)".
            while (dupItems.moveToNext()) {
                where.append("?");
                selectionArgs[dupItems.getPosition()] = dupItems.getString(uriIndex);
                if (!dupItems.isLast())
                    where.append(", ");
            }
            where.append(")");

            selection = where.toString();
        }
        dupItems.close();

        final Cursor bookmarks = resolver.query(
            Browser.BOOKMARKS_URI,
            new String[] {Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE},
            selection,
            selectionArgs,
            null);

        final int bookmarkUriIndex = bookmarks.getColumnIndexOrThrow(Browser.BookmarkColumns.URL);
        final int bookmarkTitleIndex = bookmarks.getColumnIndexOrThrow(Browser.BookmarkColumns.TITLE);
        final ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>(bookmarks.getCount());

        while (bookmarks.moveToNext()) {
            String uri =  bookmarks.getString(bookmarkUriIndex);
            String title = bookmarks.getString(bookmarkTitleIndex);

            // Browser rows whose URL is not a network URL with an authority are dropped here
            // rather than imported.
            if (isValidUri(uri)) {
                ContentValues values = new ContentValues();
                values.put(URI, uri);
                values.put(TITLE, title);
                valuesList.add(values);
            }
        }
        bookmarks.close();

        ContentValues[] values = valuesList.toArray(new ContentValues[0]);
        final int rowsInserted = values.length;
        // The guard keeps getInsertValues, which reads values[0], from being called with an empty
        // array.
        if (rowsInserted != 0) {
            // Gives the rows consecutive free slots after the last existing item.
            values = dao.getInsertValues(values);

            dao.beginTransaction();
            try {
                for (int i = 0; i < rowsInserted; i++) {
                    final ContentValues item = values[i];
                    // Inserted one at a time so each new row id can be written back into its
                    // values for the caller.
                    final Uri uri = resolver.insert(CONTENT_URI, item);
                    item.put(Item._ID, ContentUris.parseId(uri));
                }
                dao.setTransactionSuccessful();

            } catch (Exception e) {
                values = null;

            } finally {
                dao.endTransaction();
            }
        }
        return values;
    }

    /**
     * Copies item bookmarks into the browser bookmarks, skipping URLs already bookmarked there.
     * Each copy starts with zero visits and a zero date, takes the current time as its creation
     * time, and is flagged as a bookmark. Returns the bulkInsert count.
     */
    public static int exportBookmarks(Context context) {

        final ContentResolver resolver = context.getContentResolver();

        String selection = null;
        String[] selectionArgs;

        // duplication check
        final Cursor dupItems = resolver.query(
            Browser.BOOKMARKS_URI,
            new String[] {Browser.BookmarkColumns.URL},
            Browser.BookmarkColumns.BOOKMARK + " = 1", // NOTE: true(non 0)
            null,
            null);

        final int size = dupItems.getCount();
        selectionArgs = new String[dupItems.getCount()]; // set size only

        if (size != 0) {
            int uriIndex = dupItems.getColumnIndexOrThrow(Browser.BookmarkColumns.URL);
            StringBuffer where = new StringBuffer(Item.URI + " NOT IN (");
            while (dupItems.moveToNext()) {
                where.append("?");
                // Fills one argument per browser bookmark URL, at the cursor's position, to match
                // the placeholders.
                selectionArgs[dupItems.getPosition()] = dupItems.getString(uriIndex);
                if (!dupItems.isLast())
                    where.append(", ");
            }
            where.append(")");

            selection = where.toString();
        }
        dupItems.close();

        final Cursor items = findAllBookmarks(context,
            new String[] {Item.TITLE, Item.URI},
            selection,
            selectionArgs,
            null);

        final int itemsCount = items.getCount();
        // Sized to the cursor count and filled by cursor position, so every slot gets a value.
        final ContentValues[] values = new ContentValues[itemsCount];

        final long now = new Date().getTime();
        int titleIndex = items.getColumnIndexOrThrow(Item.TITLE);
        int uriIndex = items.getColumnIndexOrThrow(Item.URI);

        while (items.moveToNext()) {
            ContentValues item = new ContentValues();
            item.put(Browser.BookmarkColumns.TITLE, items.getString(titleIndex));
            item.put(Browser.BookmarkColumns.URL, items.getString(uriIndex));
            item.put(Browser.BookmarkColumns.VISITS, 0);
            item.put(Browser.BookmarkColumns.DATE, 0);
            item.put(Browser.BookmarkColumns.CREATED, now);
            item.put(Browser.BookmarkColumns.BOOKMARK, 1); // NOTE: true(non 0)
            values[items.getPosition()] = item;
        }

        items.close();
        return resolver.bulkInsert(Browser.BOOKMARKS_URI, values);
    }

    /**
     * Inserts a folder at the given screen and slot, then moves each child into it in the order of
     * childIds, with slots 0, 1, 2 and so on and a cleared screen. Returns the new folder id, or
     * -1 when the insert gives no URI or any child update does not change exactly one row; in that
     * case the transaction is not marked successful.
     */
    public static long createFolder(Context context, int screen, int sortOrder, long[] childIds) {

        final Item dao = getInstance(context);
        long id = -1;

        // create a folder item
        // this values don't have a parentId
        final ContentValues folder = new ContentValues();
        folder.put(Item.TYPE , Item.TYPE_FOLDER);
        folder.put(Item.SCREEN, screen);
        folder.put(Item.SORT_ORDER, sortOrder);

        dao.beginTransaction();
        try {
            // The folder already carries SORT_ORDER, so getInsertValues keeps the given slot
            // instead of assigning one.
            Uri uri = insert(context, dao.getInsertValues(folder));
            if (uri != null) {
                id = ContentUris.parseId(uri);

                ContentValues child;
                for (int i = 0; i < childIds.length; i++) {
                    child = new ContentValues();
                    child.put(Item.PARENT_ID, id);
                    child.putNull(Item.SCREEN);
                    child.put(Item.SORT_ORDER, i);

                    // NOTE: stop on the first failed update
                    if (update(context, childIds[i], dao.getUpdateValues(child)) != 1) {
                        id = -1;
                        break;
                    }
                }
                if (id >= 0)
                    dao.setTransactionSuccessful();
            }

        } finally {
            dao.endTransaction();
        }
        return id;
    }

    /**
     * Stores the bitmap as PNG bytes and records when it was captured; returns the update count.
     */
    public static int saveIcon(Context context, long id, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(Item.ICON, bitmapToBytes(bitmap));
        values.put(Item.CAPTURED, System.currentTimeMillis());
        return update(context, id, values);
    }

    /**
     * Deletes the rows whose parent_id is this id, then the row itself, in one transaction.
     */
    public static void delete(Context context, long id) {

        final Item dao = getInstance(context);
        final ContentResolver resolver = context.getContentResolver();

        dao.beginTransaction();
        try {

            resolver.delete(
                Item.CONTENT_URI,
                Item.PARENT_ID + " = ?",
                new String[] {String.valueOf(id)});

            Uri uri = ContentUris.withAppendedId(Item.CONTENT_URI, id);
            resolver.delete(uri, null, null);

            dao.setTransactionSuccessful();

        } finally {
            dao.endTransaction();
        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] bytes;
        if (bitmap == null) {
            bytes = null;

        } else {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; a null bitmap becomes a null
            // blob.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            bytes = outStream.toByteArray();
        }
        return bytes;
    }

    public static Bitmap bytesToBitmap(byte[] blob) {
        // A null blob gives null, and BitmapFactory also returns null for bytes it cannot decode.
        return blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
    }

    public static boolean isValidUri(String uri) {
        boolean valid = URLUtil.isNetworkUrl(uri);
        if (valid) {
            try {
                final URL url = new URL(uri);
                String authority = url.getAuthority();
                valid = authority != null && authority.length() != 0;

            } catch (MalformedURLException e) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Returns column-to-message errors, and an empty map means the values passed. Only keys
     * present in the values are checked, so an update that leaves out TITLE or URI skips that
     * check.
     */
    public static HashMap<String, String> validate(Context context, ContentValues values) {

        final Resources r = context.getResources();
        final HashMap<String, String> errors = new HashMap<String, String>();

        String key;
        String title;
        String uri;
        String message;

        Integer type = values.getAsInteger(TYPE);

        if (values.containsKey(TITLE)) {
            title = values.getAsString(TITLE);
            // A title is required only for bookmarks; a missing TYPE counts as a bookmark, the
            // column's default.
            if ((type == null || type == TYPE_BOOKMARK) && (title == null || title.length() == 0)) {
                key = TITLE;
                message = r.getString(R.string.error_required, r.getString(R.string.title_label));
                errors.put(key, message);
            }
        }
        if (values.containsKey(URI)) {
            uri = values.getAsString(URI);
            // An empty URI gets the required message; any other value must pass isValidUri.
            if (uri == null || uri.length() == 0) {
                key = URI;
                message = r.getString(R.string.error_required, r.getString(R.string.uri_label));
                errors.put(key, message);
            } else if (!isValidUri(uri)) {
                key = URI;
                message = r.getString(R.string.error_invalid_url);
                errors.put(key, message);
            }
        }

        return errors;
    }

    /**
     * Assigns places only when the first row has neither SORT_ORDER nor PARENT_ID, and that choice
     * applies to the whole batch. It finds the last placed item, or the last one on the given
     * screen, with a one-row query in reversed order, then gives each row the next slot. It moves
     * to a new screen whenever cellMaxCount is reached.
     */
    @Override
    protected ContentValues[] getInsertValues(ContentValues[] values) {

        ContentValues item = values[0];
        Integer parentId = item.getAsInteger(PARENT_ID);
        Integer sortOrder = item.getAsInteger(SORT_ORDER);

        if (sortOrder == null && parentId == null) {

            final int size = values.length;
            Context context = getContext();
            int cellMaxCount = AppSettings.getMaxCellsPerScreen(context);

            // NOTE:
            // a screen may be specified only when inserting a single item
            boolean containsScreen = item.containsKey(SCREEN);

            int screen = 0;
            sortOrder = 0;
            String selection = null;
            String[] selectionArgs = null;
            if (containsScreen) {
                if (size != 1)
                    throw new RuntimeException("Invalid Operation: can't specify screen.");

                screen = item.getAsInteger(SCREEN);
                selection = SCREEN + " = ?";
                selectionArgs = new String[] {String.valueOf(screen)};
            }
            Uri uri = AppProvider.withAppendedLimit(CONTENT_URI, 1);

            Cursor cursor = context.getContentResolver().query(
                uri,
                new String[] {SCREEN, SORT_ORDER},
                selection,
                selectionArgs,
                REVERSED_ORDER);

            // With no rows, placement starts at slot 0 of screen 0, or of the given screen.
            if (cursor.moveToFirst()) {
                screen = cursor.getInt(cursor.getColumnIndex(SCREEN));
                sortOrder = cursor.getInt(cursor.getColumnIndex(SORT_ORDER)) + 1;
            }
            cursor.close();

            // A screen that was asked for must still have room; e.g. with 16 cells, a last slot of
            // 15 makes sortOrder 16, which throws here.
            if (containsScreen && sortOrder >= cellMaxCount) {
                throw new RuntimeException(
                    "Invalid: screen=" + screen + ", sortOrder=" + sortOrder);
            }

            for (int i = 0; i < size; i++) {

                // Without a given screen the same case wraps instead; e.g. a last item at screen
                // 2, slot 15 puts the first new row at screen 3, slot 0.
                if (sortOrder >= cellMaxCount) {
                    screen++;
                    sortOrder = 0;
                }

                item = values[i];
                item.put(SCREEN, screen);
                item.put(SORT_ORDER, sortOrder);

                sortOrder++;
            }
        }
        return super.getInsertValues(values);
    }

    /**
     * Runs importBookmarks on a worker thread and hands its result, which is null on failure, to
     * the listener on the UI thread.
     */
    public static class Importer extends AsyncTask<Void, Void, ContentValues[]> {

        public static interface OnImportListener {
            public void onImport(ContentValues[] itemList);
        }

        private Context mContext;
        private OnImportListener mListener;

        Importer(Context context, OnImportListener l) {
            super();
            mContext = context;
            mListener = l;
        }

        @Override
        protected ContentValues[] doInBackground(Void... params) {
            return importBookmarks(mContext);
        }

        @Override
        protected void onPostExecute(ContentValues[] itemList) {
            if (mListener != null)
                mListener.onImport(itemList);
        }
    }

    /**
     * Runs exportBookmarks on a worker thread and gives the inserted count to the listener on the
     * UI thread.
     */
    public static class Exporter extends AsyncTask<Void, Void, Integer> {

        public static interface OnExportListener {
            public void onExport(int count);
        }

        private Context mContext;
        private OnExportListener mListener;

        Exporter(Context context, OnExportListener l) {
            super();
            mContext = context;
            mListener = l;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return exportBookmarks(mContext);
        }

        @Override
        protected void onPostExecute(Integer count) {
            if (mListener != null)
                mListener.onExport(count);
        }
    }
}
