/*
 * Runs the home screen activity. On create it builds at least the minimum number of Screens, then
 * a background LoadTask reads every top-level stored item and attaches a view for each to the Dock
 * or the numbered Screen, adding Screens as needed. Items that arrive later come in by id through
 * a local broadcast, an activity result or an import, and all pass through putItem and
 * addItemView. DragLayer callbacks track whether a long-pressed item moved. A move ends in
 * onItemViewChangeCompleted, which drops vacant Screens and saves each container's order. The
 * window background is a WallpaperDrawable whose bounds follow the ScreenContainer's scroll
 * through onScroll, getScrollX and getScrollableWidth.
 */
package org.fendetra.bookmarkhome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.fendetra.view.DragLayer;
import org.fendetra.view.FlickScrollView;

/**
 * The home screen: Screens of items in a ScreenContainer above the Dock, all inside the DragLayer
 * that moves them.
 */
public class BookmarkHome extends Activity implements DragLayer.DragListener,
        DragLayer.DragScroller, ItemView.OnItemViewChangeListener,
        BookmarkActivityHelper.ActionListener, WallpaperDrawable.WallpaperScroller,
        FlickScrollView.OnScrollListener, Item.Importer.OnImportListener,
        Item.Exporter.OnExportListener {
    static final String TAG = "BookmarkHome";

    /**
     * Request codes that onActivityResult's switch tells apart, alongside BookmarkActivityHelper's
     * edit code.
     */
    static final int REQUEST_ADD_ITEM = 1;
    static final int REQUEST_PICK_WALLPAPER = 2;

    /**
     * The columns addItemView reads by name. Both the load and putItem query with this projection,
     * so dropping a column here makes getColumnIndexOrThrow throw there.
     */
    private static final String[] ITEM_PROJECTION = new String[] {
        Item._ID, Item.TYPE, Item.TITLE, Item.URI, Item.ICON, Item.SCREEN,
    };

    private DragLayer mDragLayer;
    private ScreenContainer mScreenContainer;
    private Dock mDock;
    private FolderWindowView mFolderWindowView;
    private BookmarkActivityHelper mHelper;
    private WallpaperDrawable mWallpaper;
    /**
     * Set only at the end of LoadTask.onPostExecute, after every loaded item is attached. isLoaded
     * exposes it to callers that wait for the load.
     */
    private boolean mLoaded = false;

    /**
     * Drag state written by onDragStart: the dragged view, the container it left and its bounds in
     * DragLayer coordinates. mDragMoved turns true once the pointer leaves those bounds and stays
     * true until the next drag starts.
     */
    private View mDragView;
    private ItemContainer mDragSource;
    private final Rect mDragRect = new Rect();
    private boolean mDragMoved;

    /**
     * Runs on the main thread for each ACTION_PUT_ITEM broadcast. If the _id extra is missing, -1
     * is passed on to putItem.
     */
    private final BroadcastReceiver mPutItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            putItem(intent.getLongExtra("_id", -1));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mDragLayer = (DragLayer) findViewById(R.id.draglayer);
        mScreenContainer = (ScreenContainer) findViewById(R.id.screencontainer);
        mDock = (Dock) findViewById(R.id.dock);
        mFolderWindowView = new FolderWindowView(this);

        // The activity is the drag listener, the drag scroller and the scroll listener, so the
        // callbacks below run for every drag and every scroll of the Screens.
        mDragLayer.setDragListener(this);
        mDragLayer.setDragScroller(this);
        mScreenContainer.setOnScrollListener(this);

        mHelper = new BookmarkActivityHelper(this);
        mHelper.setActionListener(this);

        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPutItemReceiver,
                new IntentFilter(AppSettings.ACTION_PUT_ITEM));

        // At least MIN_SCREEN Screens, more when stored items need them. They are there before
        // the wallpaper is first laid out against them.
        getContainer(AppSettings.MIN_SCREEN - 1);
        // The database work runs off the main thread. The views are attached in onPostExecute, on
        // the main thread.
        new LoadTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so a wallpaper that changed while the activity was away is
        // picked up.
        updateWallpaper();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPutItemReceiver);
        super.onDestroy();
    }

    /**
     * Stores the initial data on first run, then shows every top-level item in its container.
     */
    private class LoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            Context context = BookmarkHome.this;
            // A count of 0 over all rows (null selection) is the first-run test. Any stored row
            // skips the insert.
            if (Item.count(context, null, null) == 0) {
                Item.insertInitialData(context);
            }
            // The cursor is handed to onPostExecute, which reads it and closes it.
            return Item.findAllTop(context, ITEM_PROJECTION);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Each row becomes a view in its container. getContainer adds Screens for screen
            // numbers past the current count.
            while (cursor.moveToNext()) {
                addItemView(cursor);
            }
            cursor.close();

            // The default screen is scrolled to only when it names an existing Screen. For
            // example, with 3 Screens a default of 3 or -1 leaves the position alone.
            int defaultScreen = AppSettings.getDefaultScreen(BookmarkHome.this);
            if (defaultScreen >= 0 && defaultScreen < mScreenContainer.getChildCount()) {
                ((Screen) mScreenContainer.getChildAt(defaultScreen)).scroll();
            }
            mLoaded = true;
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public ScreenContainer getScreenContainer() {
        return mScreenContainer;
    }

    public FolderWindowView getFolderWindowView() {
        return mFolderWindowView;
    }

    /**
     * Adds the view only when it has no parent. Showing the same window view twice therefore does
     * not call addView again, which would throw for a view that already has a parent.
     */
    public void addWindowView(View view) {
        if (view.getParent() == null) {
            mDragLayer.addView(view);
        }
    }

    public void removeWindowView(View view) {
        mDragLayer.removeView(view);
    }

    /**
     * The Dock for screen -1, else the Screen of that number, adding Screens up to it.
     */
    private ItemContainer getContainer(int screen) {
        if (screen == Dock.SCREEN_NUM) {
            return mDock;
        }
        // Example: asking for screen 4 with 3 Screens adds Screens 3 and 4, then returns index 4.
        while (mScreenContainer.getChildCount() <= screen) {
            mScreenContainer.addView(Screen.create(this));
        }
        return (ItemContainer) mScreenContainer.getChildAt(screen);
    }

    /**
     * Builds a FolderItemView or a BookmarkItemView from the cursor's current row and attaches it
     * to the container that the screen column names. The cursor must be on a row and must hold the
     * ITEM_PROJECTION columns.
     */
    private void addItemView(Cursor c) {
        long id = c.getLong(c.getColumnIndexOrThrow(Item._ID));
        String title = c.getString(c.getColumnIndexOrThrow(Item.TITLE));
        byte[] icon = c.getBlob(c.getColumnIndexOrThrow(Item.ICON));
        ItemView view;
        if (c.getInt(c.getColumnIndexOrThrow(Item.TYPE)) == Item.TYPE_FOLDER) {
            view = FolderItemView.create(this, id, title, icon);
        } else {
            view = BookmarkItemView.create(this, id, title,
                    c.getString(c.getColumnIndexOrThrow(Item.URI)), icon);
        }
        view.attach(getContainer(c.getInt(c.getColumnIndexOrThrow(Item.SCREEN))));
    }

    /**
     * Shows a stored item that was added after loading.
     */
    private void putItem(long id) {
        // A null cursor adds nothing. The cursor is closed only after addItemView has read its
        // row.
        Cursor c = Item.find(this, id, ITEM_PROJECTION);
        if (c != null) {
            addItemView(c);
            c.close();
        }
    }

    /**
     * Searches the Screens in order, then the Dock, then the folder view of the FolderWindowView,
     * and returns the first child whose item id matches, or null. The array has two slots past the
     * Screens for the Dock and the folder view. Every child is cast to ItemView, so these
     * containers must hold only item views.
     */
    private ItemView findItemView(long id) {
        ViewGroup[] containers = new ViewGroup[mScreenContainer.getChildCount() + 2];
        for (int i = 0; i < containers.length - 2; i++) {
            containers[i] = (ViewGroup) mScreenContainer.getChildAt(i);
        }
        containers[containers.length - 2] = mDock;
        containers[containers.length - 1] = mFolderWindowView.getFolderView();
        for (ViewGroup container : containers) {
            for (int i = 0; i < container.getChildCount(); i++) {
                ItemView view = (ItemView) container.getChildAt(i);
                if (view.getItemId() == id) {
                    return view;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Import and export run as tasks that report back through onImport and onExport. Other
        // items go to the helper first, then to the platform.
        switch (item.getItemId()) {
        case R.id.import_bookmarks:
            new Item.Importer(this, this).execute();
            return true;
        case R.id.export_bookmarks:
            new Item.Exporter(this, this).execute();
            return true;
        case R.id.wallpaper:
            // The picked image comes back to onActivityResult under REQUEST_PICK_WALLPAPER.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_WALLPAPER);
            return true;
        default:
            return mHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_item_input:
            startAddItem(AddItemInput.class);
            return true;
        case R.id.add_item_select:
            startAddItem(AddItemSelect.class);
            return true;
        default:
            return mHelper.onContextItemSelected(item) || super.onContextItemSelected(item);
        }
    }

    private void startAddItem(Class<? extends Activity> activity) {
        Intent intent = new Intent(this, activity);
        // The add activity receives the index of the Screen now shown as its screen extra. Its
        // result comes back under REQUEST_ADD_ITEM with the new _id.
        intent.putExtra("screen", mScreenContainer.currentIndex());
        startActivityForResult(intent, REQUEST_ADD_ITEM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns here, before data is read.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUEST_ADD_ITEM:
            putItem(data.getLongExtra("_id", -1));
            break;
        case BookmarkActivityHelper.REQUEST_EDIT_ITEM:
            // The edit result carries the id, the new title and, for bookmarks, the new uri. Only
            // the view on screen is updated, and an id with no view is skipped.
            ItemView view = findItemView(data.getLongExtra("_id", -1));
            if (view != null) {
                view.setTitle(data.getStringExtra("title"));
                if (view instanceof BookmarkItemView) {
                    ((BookmarkItemView) view).setUri(data.getStringExtra("uri"));
                }
            }
            break;
        case REQUEST_PICK_WALLPAPER:
            // On success the app stops using the shared wallpaper and the background is rebuilt. A
            // failed set changes nothing.
            WallpaperManager.from(this).setAsync(data.getData(),
                    new WallpaperManager.WallpaperListener() {
                @Override
                public void onComplete(Uri uri, boolean result) {
                    if (result) {
                        AppSettings.putUseSharedWallpaper(BookmarkHome.this, false);
                        updateWallpaper();
                    }
                }
            });
            break;
        }
    }

    /**
     * Draws the stored or the system wallpaper behind the home; black when there is none.
     */
    private void updateWallpaper() {
        Drawable wallpaper = WallpaperManager.from(this).get();
        // Cleared first, so with no wallpaper onScroll finds null and leaves the old drawable
        // alone.
        mWallpaper = null;
        if (wallpaper == null) {
            getWindow().setBackgroundDrawableResource(android.R.color.black);
        } else {
            mWallpaper = new WallpaperDrawable(this, wallpaper);
            mWallpaper.setScroller(this);
            getWindow().setBackgroundDrawable(mWallpaper);
        }
    }

    @Override
    public void onImport(ContentValues[] itemList) {
        // A null list counts as zero items, and the toast still reports a count of 0.
        int count = (itemList == null) ? 0 : itemList.length;
        for (int i = 0; i < count; i++) {
            // Each imported row carries its new _id. putItem reads that row back and attaches its
            // view.
            putItem(itemList[i].getAsLong(Item._ID));
        }
        showCount(R.plurals.import_bookmarks_result, count);
    }

    @Override
    public void onExport(int count) {
        showCount(R.plurals.export_bookmarks_result, count);
    }

    private void showCount(int pluralsId, int count) {
        // The count serves both as the plural selector and as the format argument. A count of 3
        // picks the quantity string for 3 and fills 3 into it.
        Toast.makeText(this, getResources().getQuantityString(pluralsId, count, count),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeleteItem(long id) {
        // The view is detached, then the orders are saved as after a drag, which also lets
        // removeVacantScreen drop a Screen the delete left empty.
        ItemView view = findItemView(id);
        if (view != null) {
            view.detach();
            onItemViewChangeCompleted();
        }
    }

    @Override
    public void onItemViewAdded(View parent, ItemView child) {
        if (parent instanceof ItemContainer) {
            ((ItemContainer) parent).requestUpdateChildPosition();
        }
    }

    @Override
    public void onItemViewRemoved(View parent, ItemView child) {
        onItemViewAdded(parent, child);
    }

    /**
     * Saves the order of every container that changed, the open folder last, since a folder left
     * empty deletes itself with whatever is still stored in it.
     */
    @Override
    public void onItemViewChangeCompleted() {
        // Screens that still slide settle on their target first, so none slides to a removed one.
        if (mScreenContainer.nextIndex() != FlickScrollView.INVALID_INDEX) {
            mScreenContainer.scrollTo(mScreenContainer.nextIndex());
        }
        // Removal runs first, so the loop below walks only the Screens that remain, by their
        // current indexes.
        mScreenContainer.removeVacantScreen();
        for (int i = 0; i < mScreenContainer.getChildCount(); i++) {
            ((Screen) mScreenContainer.getChildAt(i)).updateItemPosition();
        }
        mDock.updateItemPosition();
        mFolderWindowView.getFolderView().updateItemPosition();
    }

    @Override
    public void onDragStart(View view, MotionEvent event) {
        mDragView = view;
        // The source container is recorded before the view can move. The bounds are offset into
        // DragLayer coordinates so onDrag can compare them with the event's x and y.
        mDragSource = (ItemContainer) view.getParent();
        view.getDrawingRect(mDragRect);
        mDragLayer.offsetDescendantRectToMyCoords(view, mDragRect);
        mDragMoved = false;
    }

    /**
     * Once the pointer leaves the item's place at the drag start, the drag counts as a move and
     * the quick action goes. The item may since have left the DragLayer with a closed folder.
     */
    @Override
    public void onDrag(View view, MotionEvent event) {
        // Example: with start bounds (10,10)-(90,90), a move to (95,40) falls outside and sets
        // mDragMoved. Later moves back inside do not reset it.
        if (!mDragMoved && !mDragRect.contains((int) event.getX(), (int) event.getY())) {
            mDragMoved = true;
            ItemView itemView = (ItemView) view;
            if (itemView.quickAction != null) {
                itemView.quickAction.dismiss();
                itemView.quickAction = null;
            }
        }
    }

    @Override
    public void onDragEnd(View view, MotionEvent event) {
    }

    /**
     * A long press that did not move the item and shows no quick action opens its context menu.
     */
    @Override
    public void onDragComplete(View view) {
        // After a move, the source container and the view's current parent both recompute
        // positions, then every order is saved. The parent is checked because it may not be an
        // ItemContainer.
        if (mDragMoved) {
            mDragSource.requestUpdateChildPosition();
            if (view.getParent() instanceof ItemContainer) {
                ((ItemContainer) view.getParent()).requestUpdateChildPosition();
            }
            onItemViewChangeCompleted();
        } else if (((ItemView) view).quickAction == null) {
            view.showContextMenu();
        }
    }

    @Override
    public void scrollLeft() {
        // Snaps to the Screen on the left. On the first Screen nothing happens.
        int index = mScreenContainer.currentIndex();
        if (index > 0) {
            ((Screen) mScreenContainer.getChildAt(index - 1)).snap();
        }
    }

    /**
     * Past the last Screen one new empty Screen is added: none while the last is an added one that
     * holds no item but the dragged one.
     */
    @Override
    public void scrollRight() {
        // Example, if MIN_SCREEN were 3: on Screen 2 of 3, next is 3 and count <= MIN_SCREEN
        // holds, so getContainer adds a fourth Screen. On Screen 3 of 4, when the last Screen
        // holds only the dragged item, its one child is not above the allowed 1, so nothing is
        // added.
        int next = mScreenContainer.currentIndex() + 1;
        int count = mScreenContainer.getChildCount();
        Screen last = (Screen) mScreenContainer.getChildAt(count - 1);
        if (next < count || count <= AppSettings.MIN_SCREEN
                || last.getChildCount() > (last.hasChild(mDragView) ? 1 : 0)) {
            ((Screen) getContainer(next)).snap();
        }
    }

    @Override
    public int getScrollX() {
        // The wallpaper reads the scroll of the ScreenContainer, not of the activity's window.
        return mScreenContainer.getScrollX();
    }

    @Override
    public int getScrollableWidth() {
        // The right edge of the last Screen minus the container's width. If three 480 px Screens
        // lie side by side in a 480 px container, this gives 1440 - 480 = 960.
        int count = mScreenContainer.getChildCount();
        return mScreenContainer.getChildAt(count - 1).getRight() - mScreenContainer.getWidth();
    }

    @Override
    public void onScroll(FlickScrollView view) {
        // Only a WallpaperDrawable needs new bounds. With the black background mWallpaper is null.
        if (mWallpaper != null) {
            mWallpaper.updateBounds();
            mWallpaper.invalidateSelf();
        }
    }

    @Override
    public void onScreenChange(FlickScrollView view, int currentIndex, int passedIndex) {
    }
}
