/*
 * Checks how the home trades pages with the browser's bookmark store and how its menus change its
 * look. Each test starts the home, fills the browser provider through putBrowserRow, then drives a
 * menu entry or a picked activity. It reads the outcome back from toasts, item titles, row counts
 * or drawn pixels. Background tasks run in line, so idle() or frames() after a step is enough for
 * its result to show.
 */
package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BrowserTest extends HomeTestBase {

    /**
     * Titles each row "Page " plus its URL, so a home item can be matched to its row; the tests
     * mark history with visits above zero and bookmark 0, and bookmarks with bookmark 1.
     */
    private void putBrowserRow(String url, int visits, int bookmark) {
        ContentValues values = new ContentValues();
        values.put(Browser.BookmarkColumns.TITLE, "Page " + url);
        values.put(Browser.BookmarkColumns.URL, url);
        values.put(Browser.BookmarkColumns.VISITS, visits);
        values.put(Browser.BookmarkColumns.BOOKMARK, bookmark);
        context.getContentResolver().insert(Browser.BOOKMARKS_URI, values);
    }

    /**
     * Counts only rows flagged as bookmarks, leaving out history rows, and closes the cursor
     * before returning.
     */
    private int countBrowserBookmarks() {
        Cursor c = context.getContentResolver().query(Browser.BOOKMARKS_URI, null,
                Browser.BookmarkColumns.BOOKMARK + " = 1", null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void selectFromHistoryAddsVisitedPageNotYetStored() {
        startHome();
        // Google is already the Dock's first item and the never-visited page has zero visits, so
        // only the visited page is expected in the list.
        putBrowserRow("http://www.google.com/", 5, 0);
        putBrowserRow("http://visited.example.com/", 3, 0);
        putBrowserRow("http://never.example.com/", 0, 0);
        // The added item is expected right after the existing ones, at this index.
        int count = screen(0).getChildCount();

        // A long press on an empty spot of screen 0 opens the screen's menu, whose entry starts
        // AddItemSelect for a result.
        choose(260, 380, R.string.add_item_select);
        AddItemSelect select = runForResult(AddItemSelect.class);
        assertEquals(0, select.getIntent().getIntExtra("screen", -1));
        idle();
        ListView list = (ListView) select.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Hands the selection back to the home, which stores it as a new item on screen 0.
        returnResult(select);
        assertEquals("Page http://visited.example.com/", item(screen(0), count).getTitle());
    }

    @Test
    public void importSkipsStoredAndInvalidUrls() {
        startHome();
        // Google is stored already, about:blank counts as invalid and the history page is no
        // bookmark, so exactly two rows are imported.
        putBrowserRow("http://www.google.com/", 0, 1);
        putBrowserRow("http://one.example.com/", 0, 1);
        putBrowserRow("http://two.example.com/", 0, 1);
        putBrowserRow("about:blank", 0, 1);
        putBrowserRow("http://history.example.com/", 4, 0);
        int count = screen(0).getChildCount();

        shadowOf(home).clickMenuItem(R.id.import_bookmarks);
        idle();
        assertEquals(home.getResources().getQuantityString(R.plurals.import_bookmarks_result, 2, 2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(count + 2, screen(0).getChildCount());
        assertEquals("Page http://two.example.com/", item(screen(0), count + 1).getTitle());
        // The database gains just the two imported rows beyond the initial data, so skipped pages
        // leave no row.
        assertEquals(AppSettings.INITIAL_DATA.length + 2, Item.count(context, null, null));
    }

    @Test
    public void exportWritesBookmarksTheBrowserLacks() {
        startHome();
        putBrowserRow("http://www.google.com/", 0, 1);
        shadowOf(home).clickMenuItem(R.id.export_bookmarks);
        idle();
        // Google is the only browser bookmark and is already among the initial items, so every
        // initial item but that one is exported.
        int exported = AppSettings.INITIAL_DATA.length - 1;
        assertEquals(home.getResources().getQuantityString(R.plurals.export_bookmarks_result,
                exported, exported), ShadowToast.getTextOfLatestToast());
        // The browser then holds its one bookmark plus the exported ones: 1 + (length - 1) =
        // length.
        assertEquals(AppSettings.INITIAL_DATA.length, countBrowserBookmarks());
    }

    private Uri writeImage(boolean valid) throws Exception {
        File file = File.createTempFile("wallpaper", ".png");
        FileOutputStream out = new FileOutputStream(file);
        if (valid) {
            // The left half (x 0 to 499) is red and, after clipping, the right half (x 500 to 999)
            // is blue, so the color seen tells which part of the wallpaper shows.
            Bitmap image = Bitmap.createBitmap(1000, 470, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawColor(Color.RED);
            canvas.clipRect(500, 0, 1000, 470);
            canvas.drawColor(Color.BLUE);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            out.write("not an image".getBytes());
        }
        out.close();
        return Uri.fromFile(file);
    }

    private void pickWallpaper(Uri image) {
        shadowOf(home).clickMenuItem(R.id.wallpaper);
        // Checks that home asks for any image through a get-content picker, then answers as if the
        // user picked this file.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(image));
        idle();
    }

    /** A pixel of the home where no item stands, as the window draws it. */
    private int backgroundPixelAtLeft() {
        android.view.View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 200);
    }

    @Test
    public void pickedWallpaperShowsAndSlidesWithScreens() throws Exception {
        startHome();
        Drawable before = home.getWindow().getDecorView().getBackground();
        // An unreadable file leaves the shared wallpaper setting on, and the window keeps the very
        // same background drawable.
        pickWallpaper(writeImage(false));
        assertTrue(AppSettings.getUseSharedWallpaper(context));
        assertSame(before, home.getWindow().getDecorView().getBackground());

        pickWallpaper(writeImage(true));
        assertFalse(AppSettings.getUseSharedWallpaper(context));
        assertTrue(home.getWindow().getDecorView().getBackground() instanceof WallpaperDrawable);
        assertEquals(Color.RED, backgroundPixelAtLeft());
        // On the last screen the wallpaper has slid, so its blue right half lies under the same
        // pixel.
        home.getScreenContainer().scrollTo(AppSettings.MIN_SCREEN - 1);
        assertEquals(Color.BLUE, backgroundPixelAtLeft());

        // Started again with the picture stored, the home draws it before its items are loaded.
        List<Runnable> loads = new ArrayList<Runnable>();
        // Queues the tasks that restartHome starts instead of running them in line, so the home is
        // rebuilt before any loading has run.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        restartHome();
        loads.forEach(Runnable::run);
        frames(100);
        assertTrue(home.isLoaded());
        assertEquals(Color.RED, backgroundPixelAtLeft());
    }

    /** A pixel of the board between two items of the Dock. */
    private int boardPixel(Dock dock) {
        Bitmap bitmap = Bitmap.createBitmap(dock.getWidth(), dock.getHeight(),
                Bitmap.Config.ARGB_8888);
        dock.draw(new Canvas(bitmap));
        ItemView right = item(dock, 2);
        // Samples two pixels left of the third Dock item, a third of its height above its bottom,
        // where only the board is drawn.
        return bitmap.getPixel(right.getLeft() - 2, right.getBottom() - right.getHeight() / 3);
    }

    @Test
    public void preferencesRedrawDockAndRelayoutScreens() {
        startHome();
        shadowOf(home).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        for (String key : new String[] {AppSettings.PREF_DEFAULT_SCREEN,
                AppSettings.PREF_SHOW_OPEN_MENU_ICON, AppSettings.PREF_USE_SHARED_WALLPAPER,
                AppSettings.PREF_AUTO_EXIT, AppSettings.PREF_DOCK_OPACITY}) {
            assertNotNull(key, preferences.findPreference(key));
        }

        // The board's red channel rising after the color is set to white shows the Dock redrawn
        // without a restart.
        int black = boardPixel(dock());
        ((ListPreference) preferences.findPreference(AppSettings.PREF_DOCK_COLOR))
                .setValue("white");
        int white = boardPixel(dock());
        assertTrue(Color.red(white) > Color.red(black));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(AppSettings.PREF_DOCK_OPACITY, 10).commit();
        assertTrue(Color.alpha(boardPixel(dock())) < Color.alpha(white));

        // Unchecking auto adjust of lines should move the fourth item of screen 0 once frames have
        // passed.
        int top = item(screen(0), 3).getTop();
        ((CheckBoxPreference) preferences.findPreference(AppSettings.PREF_AUTO_ADJUST_OF_LINES))
                .setChecked(false);
        frames(300);
        assertNotEquals(top, item(screen(0), 3).getTop());
    }
}
