package org.fendetra.bookmarkhome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Animates a bookmark icon between its normal look and its place as the first entry inside a
 * folder icon, and reports each animation's start and end to one listener. transformToFolder and
 * revertFromFolder act only from the opposite state, so a repeated call starts no new animation.
 * setState updates mState before the animation starts, so the start and end callbacks report the
 * state being entered.
 */
public class BookmarkIconImageView extends IconImageView {
    private static final String TAG = "BookmarkIconImageView";

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_READY_FOLDER = 1;
    private static final int TRANSFORM_DURATION = 250;
    
    private int mState;
    /**
     * Ratio of the folder-content size to the full icon size; for example, 24 over 48 gives 0.5.
     * The float cast keeps the division from truncating to zero.
     */
    private float mFolderContentScale;
    private OnStateChangeListener mOnStateChangeListener;
    
    interface OnStateChangeListener {
        void onTransformToFolderStart();
        void onTransformToFolderEnd();
        void onRevertFromFolderStart();
        void onRevertFromFolderEnd();
    }

    public BookmarkIconImageView(Context context) {
        this(context, null);
    }
    public BookmarkIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookmarkIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mState = STATE_DEFAULT;
        mFolderContentScale = (float) getFolderContentSize() / getSize();
    }

    public void transformToFolder() {
        if (mState == STATE_DEFAULT) {
            setState(STATE_READY_FOLDER);
        }
    }

    public void revertFromFolder() {
        if (mState == STATE_READY_FOLDER) {
            setState(STATE_DEFAULT);
        }
    }

    /**
     * Entering the folder state scales from 1 to the content ratio and translates from 0,0 to slot
     * 0's offset; leaving runs the same path backwards. A ScaleAnimation built with only scale
     * values scales about the top-left corner, which is why the translation alone places the
     * shrunk icon in its slot.
     */
    private void setState(int state) {
        if (mState != state) {
            mState = state;
            float fromScale = 1.0f, toScale = 1.0f;
            float fromX = 0.0f, toX = 0.0f;
            float fromY = 0.0f, toY = 0.0f;

            switch (mState) {
            case STATE_READY_FOLDER:
                toScale = mFolderContentScale;
                toX = getFolderContentLayoutLeft(0);
                toY = getFolderContentLayoutTop(0);
                break;
            default:
                fromScale = mFolderContentScale;
                fromX = getFolderContentLayoutLeft(0);
                fromY = getFolderContentLayoutTop(0);

                break;
            }

            AnimationSet animationSet = new AnimationSet(true);

            animationSet.addAnimation(new ScaleAnimation(fromScale, toScale, fromScale, toScale));
            animationSet.addAnimation(new TranslateAnimation(fromX, toX, fromY, toY));

            animationSet.setDuration(TRANSFORM_DURATION);
            // Keeps the last frame after the 250 ms run, so the icon stays shrunk until it is
            // reverted.
            animationSet.setFillAfter(true);

            startAnimation(animationSet);
        }
    }
    
    /**
     * Only the two known states reach the listener, and with no listener set nothing is reported.
     */
    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if (mOnStateChangeListener != null) {
            switch (mState) {
            case STATE_DEFAULT:
                mOnStateChangeListener.onRevertFromFolderStart();
                break;
            case STATE_READY_FOLDER:
                mOnStateChangeListener.onTransformToFolderStart();
                break;
            }
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (mOnStateChangeListener != null) {
            switch (mState) {
            case STATE_DEFAULT:
                mOnStateChangeListener.onRevertFromFolderEnd();
                break;
            case STATE_READY_FOLDER:
                mOnStateChangeListener.onTransformToFolderEnd();
                break;
            }
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener l) {
        mOnStateChangeListener = l;
    }

}
