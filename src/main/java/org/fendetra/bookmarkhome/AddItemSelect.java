/*
 * Shows browser history entries that were visited and are not yet bookmarked, and saves the tapped
 * one as an item on the screen given by the intent. A background task first collects every
 * bookmarked uri through Item.findAllBookmarks, then turns them into a NOT IN list with one bound
 * argument per uri and queries the browser bookmarks provider for at most 100 rows. When the
 * cursor arrives the progress bar is hidden and HistoryAdapter fills the list with favicon, title
 * and url rows. A tap inserts the row's title and uri through Item.insert and returns id, title,
 * uri and screen as RESULT_OK.
 */
package org.fendetra.bookmarkhome;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AddItemSelect extends Activity {
    private static final String TAG = AddItemSelect.class.getSimpleName();
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Target screen from the intent; it must be 0 or more.
     */
    private int mScreen;
    private String mTitle;
    private String mUri;
    /**
     * Id of the row inserted by save, read by the click listener.
     */
    private long mId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.add_item_select);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.ic_list_bookmark);

        // The -1 default makes a missing extra fail the check, so the activity throws.
        mScreen = getIntent().getIntExtra("screen", -1);
        if (mScreen < 0)
            throw new RuntimeException("Invalid data: screen=" + mScreen);

        // Must run before the task starts so mProgressBar and mListView exist when onPostExecute
        // uses them.
        initView(); // Progress bar is available

        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                // Visited browser history, excluding urls already bookmarked
                Cursor cursor = Item.findAllBookmarks(AddItemSelect.this,
                        new String[]{"uri"});
                // One argument slot per bookmarked uri, so the array matches the placeholder count
                // exactly.
                int count = cursor.getCount();
                int urlColumn = cursor.getColumnIndexOrThrow("uri");
                // Only history entries visited at least once are listed.
                String selection = Browser.BookmarkColumns.VISITS + " != 0";
                // With no bookmarks the array is empty and the selection has no placeholders.
                String[] selectionArgs = new String[count];
                if (count != 0) {
                    // With two bookmarks a and b this builds "VISITS != 0 AND URL NOT IN (?, ?)"
                    // with arguments {a, b}.
                    StringBuffer sb = new StringBuffer(selection).append(" AND ")
                            .append(Browser.BookmarkColumns.URL).append(" NOT IN (");
                    while (cursor.moveToNext()) {
                        sb.append("?");
                        // After the first moveToNext the position is 0, so each uri lands in the
                        // slot of its own placeholder.
                        selectionArgs[cursor.getPosition()] = cursor.getString(urlColumn);
                        // The separator is left off after the last uri so the list closes cleanly.
                        if (!cursor.isLast())
                            sb.append(", ");
                    }
                    sb.append(")");
                    selection = sb.toString();
                }
                cursor.close();

                // Sorted by most visits, ties by newest date; the LIMIT clause is appended to the
                // sort order to cap the list at 100 rows.
                return managedQuery(Browser.BOOKMARKS_URI,
                        new String[]{Browser.BookmarkColumns._ID,
                                Browser.BookmarkColumns.TITLE,
                                Browser.BookmarkColumns.URL,
                                Browser.BookmarkColumns.FAVICON},
                        selection, selectionArgs,
                        Browser.BookmarkColumns.VISITS + " DESC, "
                                + Browser.BookmarkColumns.DATE + " DESC LIMIT 100"
                );
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // onPostExecute runs on the main thread, so views can be changed here.
                mProgressBar.setVisibility(View.GONE);
                HistoryAdapter adapter = new HistoryAdapter(AddItemSelect.this, cursor);
                mListView.setAdapter(adapter);
            }
        }.execute();
    }

    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save returns false when no cursor is at the position or the insert fails, which
                // keeps the activity open.
                if (save(position)) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", mId);
                    intent.putExtra("title", mTitle);
                    intent.putExtra("uri", mUri);
                    intent.putExtra("screen", mScreen);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private boolean save(int position) {
        boolean saved = false;
        // A CursorAdapter hands back its cursor moved to the given position, so the columns below
        // belong to the tapped row.
        Cursor c = (Cursor) mListView.getItemAtPosition(position);
        if (c != null) {
            mTitle = c.getString(
                    c.getColumnIndexOrThrow(Browser.BookmarkColumns.TITLE));
            mUri = c.getString(
                    c.getColumnIndexOrThrow(Browser.BookmarkColumns.URL));
            // Unlike typed input, no type is put and no validation runs here.
            ContentValues values = new ContentValues();
            values.put("title", mTitle);
            values.put("uri", mUri);
            values.put("screen", mScreen);
            Uri uri = Item.insert(this, values);
            if (uri != null) {
                mId = ContentUris.parseId(uri);
                saved = true;
            }
        }
        return saved;
    }

    /**
     * Binds one list row per history cursor row, using the add_item_list_item layout.
     */
    public static class HistoryAdapter extends CursorAdapter {
        public HistoryAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView favicon = (ImageView) view.findViewById(R.id.favicon);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView url = (TextView) view.findViewById(R.id.url);

            // The favicon is stored as image bytes and decoded on each bind; a null blob falls
            // back to the bundled browser icon.
            byte[] faviconBlob =
                    cursor.getBlob(cursor.getColumnIndex(Browser.BookmarkColumns.FAVICON));
            if (faviconBlob != null)
                favicon.setImageBitmap(
                        BitmapFactory.decodeByteArray(faviconBlob, 0, faviconBlob.length));
            else
                favicon.setImageResource(R.drawable.app_web_browser_sm);

            title.setText(cursor.getString(
                    cursor.getColumnIndex(Browser.BookmarkColumns.TITLE)));
            url.setText(cursor.getString(
                    cursor.getColumnIndex(Browser.BookmarkColumns.URL)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return LayoutInflater.from(context).inflate(
                    R.layout.add_item_list_item, parent, false);
        }
    }
}
