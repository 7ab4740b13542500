/*
 * Checks the icons IconManager builds from a favicon bitmap and from a recorded picture, and how
 * BitmapAnimationManager draws a moving bitmap frame by frame. Pixels are read from the results to
 * tell rounding, fill and position.
 */
package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.TranslateAnimation;

import java.time.Duration;

import org.fendetra.widget.BitmapAnimationManager;
import org.junit.Test;

public class IconTest extends HomeTestBase {

    /**
     * An icon is a square of icon_size, red in the middle of its upper quarter and transparent at
     * its corner, where the rounding cuts.
     */
    private void assertRoundedRedTop(Bitmap icon) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        assertEquals(Color.RED, icon.getPixel(size / 2, size / 4));
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
    }

    @Test
    public void bitmapBecomesRoundedIconOfIconSize() {
        Bitmap favicon = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        favicon.eraseColor(Color.RED);
        Bitmap icon = IconManager.get(context).createIcon(favicon);
        assertRoundedRedTop(icon);
        // The favicon keeps its ratio, so the lower half shows only the mask.
        assertEquals(Color.BLACK, icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 3 / 4));
    }

    @Test
    public void pictureBecomesRoundedIconOnWhite() {
        // Only the upper half is drawn, so the white lower half of the icon must come from
        // IconManager's own fill.
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(16, 16);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, 16, 8, red);
        picture.endRecording();
        Bitmap icon = IconManager.get(context).createIcon(picture);
        assertRoundedRedTop(icon);
        assertEquals(Color.WHITE, icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 3 / 4));
    }

    @Test
    public void bitmapAnimationDrawsTransformedUntilItEnds() {
        // An array, so the anonymous view below can count into it.
        final int[] invalidated = new int[1];
        // A drawn view: its drawing time is the frame time, and it counts invalidations.
        View view = new View(context) {
            @Override
            public long getDrawingTime() {
                return SystemClock.uptimeMillis();
            }

            @Override
            public void invalidate() {
                invalidated[0]++;
            }
        };
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        TranslateAnimation animation = new TranslateAnimation(0, 50, 0, 0);
        animation.setDuration(100);
        BitmapAnimationManager manager = new BitmapAnimationManager(view, bitmap, animation);
        manager.start();

        Bitmap target = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        // While the animation runs, a draw returns true and by now has invalidated the view twice.
        assertTrue(manager.draw(new Canvas(target)));
        assertEquals(2, invalidated[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        target.eraseColor(Color.TRANSPARENT);
        // An animation past its end asks for one more frame, then stops.
        assertTrue(manager.draw(new Canvas(target)));
        target.eraseColor(Color.TRANSPARENT);
        assertFalse(manager.draw(new Canvas(target)));
        // The draw that returned false added no invalidation, so exactly one more came after the
        // animation's end.
        assertEquals(3, invalidated[0]);
        // The 10 pixel bitmap has moved 50 pixels right, covering x 50 to 59, so x 55 is red and
        // its first spot is empty.
        assertEquals(Color.RED, target.getPixel(55, 5));
        assertEquals(0, Color.alpha(target.getPixel(5, 5)));
    }
}
