/*
 * Drives the running home with synthetic touches and checks both the views and the stored rows
 * after each drop. The cases are reordering on a Screen, moving from the Dock, and a drop back on
 * the same place. Others hold an item at a Screen edge to add and remove Screens, or make, rename,
 * fill and empty folders. One checks the quick action popup. Gestures are built from HomeTestBase
 * helpers such as longPress, moveTo, drag and frames. A drop on an item's left edge sorts, while a
 * drop on its center makes or fills a folder.
 */
package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ArrangeTest extends HomeTestBase {

    /** Vacant space of a Screen in window coordinates, right of its last item. */
    private static final float VACANT_X = 260;
    private static final float VACANT_Y = 380;

    /** A point on the left edge of a view, where a drop sorts instead of making a folder. */
    private float[] edgeOf(View view) {
        float[] c = center(view);
        // Three eighths of the width left of center. For a 96 px wide item that is 36 px left of
        // center, 12 px inside its left edge.
        return new float[] {c[0] - view.getWidth() * 3 / 8f, c[1]};
    }

    @Test
    public void dragReordersScreenAndSurvivesRestart() {
        startHome();
        // Dragging the first item onto the edge of the third leaves it at index 2 and stores sort
        // order 2. restartHome then checks that the order survives a reload.
        ItemView dragged = item(screen(0), 0);
        long id = dragged.getItemId();
        float[] target = edgeOf(item(screen(0), 2));
        drag(dragged, target[0], target[1]);
        assertEquals(2, screen(0).indexOfChild(dragged));
        assertEquals(2, (int) row(id).getAsInteger(Item.SORT_ORDER));

        restartHome();
        assertEquals(id, item(screen(0), 2).getItemId());
    }

    @Test
    public void saveKeepsDroppedOrderWhileNextDragSorts() {
        startHome();
        // The save of the drop is held back until the next drag has sorted the Screen.
        List<Runnable> background = new ArrayList<>();
        // Queued AsyncTask work waits in the list until background.forEach runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        float[] target = edgeOf(item(screen(0), 2));
        drag(item(screen(0), 0), target[0], target[1]);
        // The view order right after the first drop, kept to compare with the saved sort orders.
        long[] dropped = new long[screen(0).getChildCount()];
        for (int i = 0; i < dropped.length; i++) {
            dropped[i] = item(screen(0), i).getItemId();
        }

        float[] c = center(item(screen(0), 0));
        longPress(c[0], c[1]);
        moveTo(c[0], c[1], target[0], target[1], 300);
        // The second drag has already resorted the views before the held save runs.
        assertNotEquals(dropped[0], item(screen(0), 0).getItemId());
        // The held save still writes the first drop's order, index by index, not the resorted one.
        background.forEach(Runnable::run);
        for (int i = 0; i < dropped.length; i++) {
            assertEquals(i, (int) row(dropped[i]).getAsInteger(Item.SORT_ORDER));
        }
        // Releases and settles so that the second drag ends before the test does.
        touch(MotionEvent.ACTION_UP, target[0], target[1]);
        frames(600);
    }

    @Test
    public void dragMovesItemFromDockToScreen() {
        startHome();
        ItemView dragged = item(dock(), 0);
        long id = dragged.getItemId();
        // Dropped on free space of Screen 0, the Dock item goes last there, and the Dock's new
        // first item is renumbered to 0.
        drag(dragged, VACANT_X, VACANT_Y);
        assertSame(screen(0), dragged.getParent());
        ContentValues values = row(id);
        assertEquals(0, (int) values.getAsInteger(Item.SCREEN));
        assertEquals(screen(0).getChildCount() - 1, (int) values.getAsInteger(Item.SORT_ORDER));
        assertEquals(0, (int) row(item(dock(), 0).getItemId()).getAsInteger(Item.SORT_ORDER));
    }

    @Test
    public void dropOnOwnPlaceChangesNothing() {
        startHome();
        ItemView dragged = item(screen(0), 1);
        long updated = row(dragged.getItemId()).getAsLong(Item.UPDATED);
        float[] c = center(dragged);
        longPress(c[0], c[1]);
        // A 5 px move stays inside the item's start bounds, so no move is counted. Its index and
        // its updated time stay the same.
        moveAndDrop(c[0], c[1], c[0] + 5, c[1] + 5);
        assertEquals(1, screen(0).indexOfChild(dragged));
        assertEquals(updated, (long) row(dragged.getItemId()).getAsLong(Item.UPDATED));
    }

    /** Holds the dragged item at an edge until the ScreenContainer shows the given Screen. */
    private void holdAtEdgeUntil(float fromX, float y, float edgeX, int index) {
        moveTo(fromX, y, edgeX, y, 0);
        // Up to 100 rounds of one move and 50 frames. The assert fails if the Screen never comes.
        for (int i = 0; i < 100 && home.getScreenContainer().currentIndex() != index; i++) {
            touch(MotionEvent.ACTION_MOVE, edgeX, y);
            frames(50);
        }
        assertEquals(index, home.getScreenContainer().currentIndex());
    }

    @Test
    public void holdingAtEdgeAddsScreenAndVacantOneGoes() {
        startHome();
        ItemView dragged = item(screen(0), 0);
        float[] c = center(dragged);
        longPress(c[0], c[1]);
        float edge = home.getDragLayer().getWidth() - 10;
        // Held at the right edge from Screen 0 until index 3 shows, which needs Screens added past
        // the minimum.
        holdAtEdgeUntil(c[0], c[1], edge, 3);
        // Held on past the new Screen, no more Screens are added.
        moveTo(edge, c[1], edge - 5, c[1], 1500);
        // Four Screens: the added one holds only the dragged item, so holding on adds no fifth.
        assertEquals(4, home.getScreenContainer().getChildCount());
        moveAndDrop(edge - 5, c[1], VACANT_X, VACANT_Y);
        // Dropped on the new Screen, the item is stored with screen 3.
        assertEquals(3, (int) row(dragged.getItemId()).getAsInteger(Item.SCREEN));

        c = center(dragged);
        longPress(c[0], c[1]);
        // Back at the left edge to Screen 0. After the drop the vacant added Screen goes, leaving
        // MIN_SCREEN Screens.
        holdAtEdgeUntil(c[0], c[1], 5, 0);
        moveAndDrop(5, c[1], VACANT_X, VACANT_Y);
        assertEquals(AppSettings.MIN_SCREEN, home.getScreenContainer().getChildCount());
        assertEquals(0, (int) row(dragged.getItemId()).getAsInteger(Item.SCREEN));

        // Dropped on the full Dock while the Screens still slide to a new one, it stays on the
        // last Screen it passed; the new Screen goes and the home rests on the last one left.
        c = center(dragged);
        longPress(c[0], c[1]);
        holdAtEdgeUntil(c[0], c[1], edge, AppSettings.MIN_SCREEN - 1);
        float dockY = center(dock())[1];
        moveTo(edge, c[1], edge, dockY, 0);
        ScreenContainer screens = home.getScreenContainer();
        // Moves on the Dock until the Screens are sliding toward index MIN_SCREEN, then releases
        // while they still slide.
        for (int i = 0; i < 100 && screens.nextIndex() != AppSettings.MIN_SCREEN; i++) {
            touch(MotionEvent.ACTION_MOVE, edge, dockY);
            frames(50);
        }
        touch(MotionEvent.ACTION_UP, edge, dockY);
        frames(600);
        assertEquals(AppSettings.MIN_SCREEN, screens.getChildCount());
        assertEquals(AppSettings.MIN_SCREEN - 1, screens.currentIndex());
        assertEquals(AppSettings.MIN_SCREEN - 1,
                (int) row(dragged.getItemId()).getAsInteger(Item.SCREEN));
    }

    @Test
    public void dropOnBookmarkMakesFolderThatOpensRenamesAndEmpties() {
        startHome();
        ItemView first = item(screen(0), 0);
        ItemView second = item(screen(0), 1);
        float[] c = center(first);
        // Dropping the second bookmark on the first one's center makes a folder that takes index
        // 0.
        drag(second, c[0], c[1]);
        ItemView folder = item(screen(0), 0);
        assertTrue(folder instanceof FolderItemView);
        // The folder icon shows the icons of its bookmarks in its first slots.
        IconImageView image = folder.getIconImageView();
        // Compares each bookmark's center pixel with the pixel at the center of its slot in the
        // folder icon.
        int half = image.getFolderContentSize() / 2;
        for (int i = 0; i < 2; i++) {
            ItemView content = (i == 0) ? first : second;
            assertEquals(content.getIconImageView().getImageBitmap().getPixel(image.getSize() / 2,
                    image.getSize() / 2), image.getImageBitmap().getPixel(
                    image.getFolderContentLayoutLeft(i) + half,
                    image.getFolderContentLayoutTop(i) + half));
        }
        assertEquals(folder.getItemId(), (long) row(first.getItemId()).getAsLong(Item.PARENT_ID));
        assertEquals(folder.getItemId(), (long) row(second.getItemId()).getAsLong(Item.PARENT_ID));
        assertEquals(Item.TYPE_FOLDER, (int) row(folder.getItemId()).getAsInteger(Item.TYPE));
        assertEquals(0, (int) row(folder.getItemId()).getAsInteger(Item.SORT_ORDER));

        // While shown, the folder window is a child of the DragLayer and its folder view holds
        // both bookmarks.
        tap(folder);
        frames(300);
        FolderWindowView window = home.getFolderWindowView();
        assertTrue(window.isShowing());
        assertSame(home.getDragLayer(), window.getParent());
        assertEquals(2, window.getFolderView().getChildCount());
        TextView title = (TextView) window.findViewById(R.id.title);
        // Focus on, text set, focus off: the title is stored once the field loses focus.
        title.requestFocus();
        title.setText("News");
        title.clearFocus();
        assertEquals("News", row(folder.getItemId()).getAsString(Item.TITLE));

        // Dragged out of the panel to a spot between two icons of the Screen.
        ItemView inner = item(window.getFolderView(), 0);
        float[] between = edgeOf(item(screen(0), 2));
        drag(inner, between[0], between[1]);
        // Dragging out closes the panel and removes it from the DragLayer, and the item's
        // parent_id is cleared.
        assertFalse(window.isShowing());
        assertNull(window.getParent());
        assertSame(screen(0), inner.getParent());
        assertNull(row(inner.getItemId()).getAsLong(Item.PARENT_ID));

        tap(folder);
        frames(300);
        // Moving the last inner item out leaves the folder empty, so both its row and its view go.
        drag(item(window.getFolderView(), 0), VACANT_X, VACANT_Y);
        assertNull(row(folder.getItemId()));
        assertNull(folder.getParent());
    }

    private long insertBookmark(Integer screen, int sortOrder) {
        ContentValues values = new ContentValues();
        values.put(Item.TITLE, "Example " + sortOrder);
        values.put(Item.URI, "http://example.com/" + sortOrder);
        // A null screen is stored as null, for the rows made folder contents below.
        values.put(Item.SCREEN, screen);
        values.put(Item.SORT_ORDER, sortOrder);
        return Long.parseLong(Item.insert(context, values).getLastPathSegment());
    }

    @Test
    public void dropOnFolderAddsUntilItIsFull() {
        // One short of the folder's maximum, so one more drop fills it.
        long[] ids = new long[AppSettings.getMaxCellsPerFolder(context) - 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = insertBookmark(null, i);
        }
        long folderId = Item.createFolder(context, 0, 0, ids);
        long added = insertBookmark(0, 1);
        long refused = insertBookmark(0, 2);
        startHome();
        // The folder loads as the first item on Screen 0, ahead of the two loose bookmarks.
        assertEquals(folderId, item(screen(0), 0).getItemId());

        float[] c = center(item(screen(0), 0));
        // The first drop fills the folder, and the next bookmark moves up to index 1.
        drag(item(screen(0), 1), c[0], c[1]);
        assertEquals(folderId, (long) row(added).getAsLong(Item.PARENT_ID));
        assertEquals(refused, item(screen(0), 1).getItemId());

        // A drop on the full folder is refused. The item keeps no parent and returns to index 1.
        drag(item(screen(0), 1), c[0], c[1]);
        assertNull(row(refused).getAsLong(Item.PARENT_ID));
        assertEquals(refused, item(screen(0), 1).getItemId());
    }

    @Test
    public void quickActionOpensContextMenuAndGoesOnMove() {
        startHome();
        ItemView view = item(screen(0), 0);
        float[] c = center(view);
        longPress(c[0], c[1]);
        // The long press shows the quick action popup, whose first row is the Menu action.
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View action = ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals("Menu", ((TextView) action.findViewById(R.id.title)).getText().toString());
        // Clicking it closes the popup and opens the context menu, whose first entry is the edit
        // item.
        action.performClick();
        frames(100);
        assertFalse(popup.isShowing());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(home.getString(R.string.edit_item),
                menu.getListView().getAdapter().getItem(0).toString());
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        frames(600);
        menu.dismiss();

        c = center(view);
        longPress(c[0], c[1]);
        popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Leaving the start bounds dismisses the popup, as onDrag does once a drag counts as a
        // move.
        moveTo(c[0], c[1], VACANT_X, VACANT_Y, 0);
        assertFalse(popup.isShowing());
        touch(MotionEvent.ACTION_UP, VACANT_X, VACANT_Y);
        frames(600);
    }
}
