package org.fendetra.bookmarkhome;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import host.browser.BrowserProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts BookmarkHome on Robolectric, from the real manifest, resources and assets, with the
 * browser stand-in registered, and saves a picture of the home screen to target/home.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so the "browser" authority resolves from the
        // activity's first use of it.
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        BookmarkHome home = Robolectric.buildActivity(BookmarkHome.class).setup().get();
        // Items load on a background thread. Sleeping lets that work finish, and idling the main
        // looper delivers its result. The wait is at most 500 x 10 ms, about 5 seconds, after
        // which whatever is shown gets drawn.
        for (int i = 0; i < 500 && !home.isLoaded(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs anything still queued on the main looper after the loop has ended.
        shadowOf(Looper.getMainLooper()).idle();

        View root = home.getWindow().getDecorView();
        // Relies on setup() having laid out the decor view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist.
        File file = new File("target/home.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Home screen saved to " + file.getAbsolutePath());
    }
}
