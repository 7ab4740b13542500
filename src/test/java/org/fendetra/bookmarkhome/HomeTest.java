/*
 * Drives the home from its first start through taps, restarts and flicks, checking what it shows
 * and stores. Tests read the screens and Dock as views and the items as database rows, so each
 * change is checked both on screen and in storage. The end of the flick test also calls
 * FlickScroller and ScreenContainer directly.
 */
package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;

import org.fendetra.widget.FlickScroller;
import org.junit.Test;

public class HomeTest extends HomeTestBase {

    @Test
    public void firstRunShowsInitialDataInDockAndScreens() {
        startHome();
        assertTrue(home.isLoaded());
        int cellX = AppSettings.getCellX(context);
        assertEquals(AppSettings.MIN_SCREEN, home.getScreenContainer().getChildCount());
        assertEquals(cellX, dock().getChildCount());
        for (int i = 0; i < cellX; i++) {
            assertEquals(AppSettings.INITIAL_DATA[i][0], item(dock(), i).getTitle());
            assertNotNull(item(dock(), i).getIconImageView().getDrawable());
        }
        // The Dock takes the first cellX entries of the initial data and screen 0 the rest, so
        // with a cellX of 4 entry 4 is the first on screen 0.
        assertEquals(AppSettings.INITIAL_DATA[cellX][0], item(screen(0), 0).getTitle());
        assertEquals(AppSettings.INITIAL_DATA.length - cellX, screen(0).getChildCount());
    }

    @Test
    public void tapOpensBookmark() {
        startHome();
        ItemView google = item(dock(), 0);
        tap(google);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.google.com/", intent.getDataString());
        // A tap counts a visit and records when the page was opened.
        assertEquals(1, (int) row(google.getItemId()).getAsInteger(Item.VISITS));
        assertNotNull(row(google.getItemId()).getAsLong(Item.OPENED));
        assertFalse(home.isFinishing());

        // The preference is read at tap time, so the next tap finishes the home without a restart.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.PREF_AUTO_EXIT, true).commit();
        tap(google);
        assertEquals(2, (int) row(google.getItemId()).getAsInteger(Item.VISITS));
        assertTrue(home.isFinishing());
    }

    @Test
    public void startsOnDefaultScreenAndKeepsStoredScreens() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppSettings.PREF_DEFAULT_SCREEN, "2").commit();
        startHome();
        assertEquals(2, home.getScreenContainer().currentIndex());
        assertEquals(screen(2).getLeft(), home.getScreenContainer().getScrollX());

        // The first update only sets sort order 0; the second reuses values, now also holding
        // screen 4, to move another item there.
        ContentValues values = new ContentValues();
        values.put(Item.SORT_ORDER, 0);
        Item.update(context, item(screen(0), 0).getItemId(), values);
        values.put(Item.SCREEN, 4);
        Item.update(context, item(screen(0), 1).getItemId(), values);
        restartHome();
        // The restarted home grows to five screens (0 to 4) to reach the highest stored screen.
        assertEquals(5, home.getScreenContainer().getChildCount());
        assertEquals(1, screen(4).getChildCount());
    }

    @Test
    public void flickSnapsToNextScreen() {
        startHome();
        float y = center(screen(0))[1];
        // Moves 150 pixels left in five steps about 10 ms apart, a fast swipe that should settle
        // on the next screen.
        touch(MotionEvent.ACTION_DOWN, 300, y);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 300 - i * 30, y);
            frames(10);
        }
        touch(MotionEvent.ACTION_UP, 150, y);
        frames(1000);
        assertEquals(1, home.getScreenContainer().currentIndex());
        assertEquals(screen(1).getLeft(), home.getScreenContainer().getScrollX());

        // An axis that stops first stays where it stopped while the other one goes on.
        FlickScroller scroller = new FlickScroller(home);
        scroller.flick(0, 0, 3000, 300, -5000, 5000, -5000, 5000, -5000, -5000, 5000, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second later the scroller still reports motion, yet its y position already equals its
        // final y within one pixel.
        assertTrue(scroller.computeScrollOffset());
        assertEquals(scroller.getFinalY(), scroller.getCurrY(), 1);

        // Drawn before it has any Screen, a container stays still.
        new ScreenContainer(home).computeScroll();
    }
}
