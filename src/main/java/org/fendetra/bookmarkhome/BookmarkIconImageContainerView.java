package org.fendetra.bookmarkhome;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Frames an icon image and swaps its background as the inner BookmarkIconImageView animates to and
 * from folder shape. It registers itself as that view's state listener once inflated. It changes
 * the background at the start of a transform and at the end of a revert, so the folder background
 * shows for the whole of both animations.
 */
public class BookmarkIconImageContainerView extends IconImageContainerView
    implements BookmarkIconImageView.OnStateChangeListener {
    private static final String TAG = "BookmarkIconImageContainerView";

    private boolean isTransformedToFolder;

    public BookmarkIconImageContainerView(Context context) {
        this(context, null);
    }
    public BookmarkIconImageContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookmarkIconImageContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isTransformedToFolder = false;
    }

    /**
     * The child image view only exists after inflation, so the listener is attached here rather
     * than in a constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final BookmarkIconImageView iconImageView =
            (BookmarkIconImageView) getIconImageView();
        iconImageView.setOnStateChangeListener(this);
    }

    /**
     * While transformed, the folder background wins. Otherwise a scale of exactly 1.0 picks the
     * full-size bookmark background, and any other scale picks the small one.
     */
    @Override
    protected void updateBackground() {
         setBackgroundResource(isTransformedToFolder ?
                getFolderIconBackgroundResource() :
                (getScale() == 1.0f) ? R.drawable.bookmark_icon_background :
                    R.drawable.bookmark_icon_background_small);
    }

    @Override
    public void onTransformToFolderStart() {
        isTransformedToFolder = true;
        updateBackground();
    }

    @Override
    public void onTransformToFolderEnd() {
    }

    @Override
    public void onRevertFromFolderStart() {
    }

    @Override
    public void onRevertFromFolderEnd() {
        isTransformedToFolder = false;
        updateBackground();
    }

}
