package org.fendetra.bookmarkhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bookmark icon view that uses the bookmark_icon layout, plus a helper that renders such an icon
 * offscreen into a Bitmap.
 */
public class BookmarkIconView extends IconView {
    static final String TAG = "BookmarkIconView";
    
    public BookmarkIconView(Context context) {
        this(context, null);
    }

    public BookmarkIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.bookmark_icon;
    }

    /**
     * Builds an unattached view and measures it with UNSPECIFIED specs, so it takes its natural
     * size. It then lays the view out at that size and draws it into the drawing cache. The
     * returned Bitmap is made from that cache, for use where no live view exists, such as a
     * shortcut icon.
     */
    public static Bitmap createBitmap(Context context, Bitmap icon) {
        BookmarkIconView v = new BookmarkIconView(context);
        v.setDrawingCacheEnabled(true);
        v.setWillNotCacheDrawing(false);
        v.getIconImageView().setImageBitmap(icon);
        v.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(true);
        return Bitmap.createBitmap(v.getDrawingCache());
    }
}
