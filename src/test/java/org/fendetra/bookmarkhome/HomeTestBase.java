package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import host.browser.BrowserProvider;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts BookmarkHome as the launcher does, with background tasks run in line, and drives it with
 * touch events and drawn frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HomeTestBase {
    protected Context context;
    protected ActivityController<BookmarkHome> controller;
    protected BookmarkHome home;
    /**
     * Set on ACTION_DOWN and reused by later events, so they all belong to one gesture.
     */
    private long mDownTime;

    @Before
    public void setUpHost() throws Exception {
        // Background tasks run on the calling thread, so loads finish within setup and frames.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Browser.BOOKMARKS_URI resolves to the "browser" authority, so these tests read and write
        // this provider.
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        context = RuntimeEnvironment.getApplication();
        // These singletons keep the Application of an earlier test.
        for (Class<?> c : new Class<?>[] {WallpaperManager.class, IconManager.class}) {
            // Clearing the static instance makes the next get() build it again with this test's
            // Application.
            Field field = c.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected BookmarkHome startHome() {
        // Runs the activity up to visible, then draws frames so the first layout and loads settle.
        controller = Robolectric.buildActivity(BookmarkHome.class).setup();
        home = controller.get();
        frames(100);
        return home;
    }

    protected BookmarkHome restartHome() {
        // The old activity is torn down completely first, so the new one sees only what was
        // stored.
        controller.pause().stop().destroy();
        return startHome();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass in 16 ms frames, drawing the window as a device would. */
    protected void frames(long millis) {
        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Each pass advances 16 ms: 100 ms gives 7 frames, or 112 ms; any amount from 1 to 16
        // still gives one frame.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        // Runs whatever fell due during the last frame.
        idle();
    }

    protected Screen screen(int index) {
        return (Screen) home.getScreenContainer().getChildAt(index);
    }

    protected Dock dock() {
        return (Dock) home.findViewById(R.id.dock);
    }

    protected ItemView item(ViewGroup container, int index) {
        return (ItemView) container.getChildAt(index);
    }

    /** Center of a view in window coordinates. */
    protected float[] center(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return new float[] {xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f};
    }

    protected void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action,
                x, y, 0);
        home.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event was obtained from the pool and is not used again after dispatch.
        event.recycle();
    }

    protected void tap(View view) {
        float[] c = center(view);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        // The click a view posts on ACTION_UP runs only once the looper idles.
        idle();
    }

    protected void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding 700 ms without moving goes past the platform's default long-press timeout.
        frames(700);
    }

    /** Moves the pointer in steps to (x, y) and holds it there for holdMillis. */
    protected void moveTo(float fromX, float fromY, float x, float y, long holdMillis) {
        for (int i = 1; i <= 10; i++) {
            // Ten even steps: going from 0 to 100 visits 10, 20, … 100.
            touch(MotionEvent.ACTION_MOVE, fromX + (x - fromX) * i / 10, fromY + (y - fromY) * i / 10);
            frames(16);
        }
        // Repeated moves at the same point every 50 ms; a 300 ms hold sends six.
        for (long t = 0; t < holdMillis; t += 50) {
            touch(MotionEvent.ACTION_MOVE, x, y);
            frames(50);
        }
    }

    /** Moves a lifted item to the point, holds it there and drops it. */
    protected void moveAndDrop(float fromX, float fromY, float x, float y) {
        moveTo(fromX, fromY, x, y, 300);
        touch(MotionEvent.ACTION_UP, x, y);
        // Leaves time for the drop to settle before callers check the result.
        frames(600);
    }

    /** Long press on one view, drag to the point and drop there. */
    protected void drag(View view, float x, float y) {
        float[] c = center(view);
        longPress(c[0], c[1]);
        moveAndDrop(c[0], c[1], x, y);
    }

    /** A long press that does not drag opens the context menu; picks the entry with that title. */
    protected void choose(float x, float y, int titleId) {
        longPress(x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(600);
        // Anchored at the touch, a Screen's menu pops up; an item's, opened without a point, is
        // a dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be left over from earlier, so it is used only while it is showing.
        ListView list = (dialog != null && dialog.isShowing())
                ? ((AlertDialog) dialog).getListView()
                : (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(home.getString(titleId))) {
                // The position is passed as both the position and the id.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("No menu entry " + home.getString(titleId));
    }

    protected void choose(ItemView view, int titleId) {
        float[] c = center(view);
        choose(c[0], c[1], titleId);
    }

    /** Runs the activity that home started for a result and hands its result back to home. */
    protected <T extends Activity> T runForResult(Class<T> activityClass) {
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        // Fails if home started a different activity than the test expects.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected void returnResult(Activity activity) {
        // The activity must have finished itself, or its result is not final.
        assertTrue(activity.isFinishing());
        shadowOf(home).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        idle();
    }

    protected ContentValues row(long id) {
        Cursor c = Item.find(context, id, null);
        // No cursor means there is no row for this id.
        if (c == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        return values;
    }
}
