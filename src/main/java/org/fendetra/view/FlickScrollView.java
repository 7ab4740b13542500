/*
 * Treats its children as a row of pages side by side and moves between them by touch. A drag moves
 * the row directly. On release the row either flicks with deceleration or snaps so that a child's
 * left edge sits at the scroll position. The touch handlers feed scroll, flick and scrollBack,
 * which start animations on the shared mScroller. computeScroll steps that animation each frame.
 * When it ends, computeScroll either chains a snap after a flick or commits the pending index and
 * reports it to the listener. Events with more than one pointer are skipped through the shared
 * MultiTouchController.
 */
package org.fendetra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import org.fendetra.widget.FlickScroller;
import org.fendetra.widget.MultiTouchController;

public class FlickScrollView extends LinearLayout {
    /**
     * Tells computeScroll what to do when the scroller finishes: SCROLL_MODE commits the pending
     * index, FLICK_MODE follows up with scrollBack.
     */
    private static final int SCROLL_MODE = 1;
    private static final int FLICK_MODE = 0;

    private static final String TAG = "FlickScrollView";
    public static final int INVALID_INDEX = -1;
    
    private FlickScroller mScroller;
    
    /**
     * Shared instance whose handle returns false for multi-pointer events, so both touch handlers
     * skip those events entirely.
     */
    private MultiTouchController mMultiTouchController = MultiTouchController.getInstance();
    private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged = false;

    private float mLastMotionX;
    private float mLastTouchDownX;
    /**
     * Fractional part of the last drag step carried into the next ACTION_MOVE, so sub-pixel
     * movement is not lost to the int cast in scroll.
     */
    private float mLastMotionXRemainder;
    private int mTouchSlop;
    private int mMinimumFlingVelocity;

    /**
     * mCurrentIndex is the settled child, mNextIndex the target of a running snap (INVALID_INDEX
     * when none), and mPassedIndex is updated by setCurrentIndex and setNextIndex.
     */
    private int mCurrentIndex = 0;
    private int mPassedIndex = 0;
    private int mNextIndex = INVALID_INDEX;
    private int mMode = SCROLL_MODE;

    private OnScrollListener mOnScrollListener;

    public FlickScrollView(Context context) {
        this(context, null);
    }

    public FlickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new FlickScroller(getContext());
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Steals the gesture from children once the finger moves horizontally beyond the touch slop,
     * or at once if a down lands while an animation is still running. For a skipped multi-pointer
     * event it returns the previous drag state.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMultiTouchController.handle(ev)) {
            int action = ev.getAction();
            float x = ev.getX();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = x;
                    mLastTouchDownX = x;
                    // A down during a running snap or flick counts as a drag immediately, so the
                    // child never sees a tap that was meant to stop the motion.
                    mIsBeingDragged = !isScrollFinished();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mIsBeingDragged) {
                        float diff = Math.abs(x - mLastTouchDownX);
                        // Example with slop 16: down at x=200, move to x=180 gives diff 20 > 16,
                        // so dragging starts and the row scrolls by 200-180 = 20 pixels right
                        // away.
                        if (diff > mTouchSlop) {
                            mIsBeingDragged = true;
                            scroll((int) (mLastMotionX - x));
                        }
                    }
                    mLastMotionX = x;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIsBeingDragged = false;
                    scrollBack();
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes every event it gets (always returns true), so once intercepted the whole
        // gesture stays here.
        if (mMultiTouchController.handle(ev)) {
            int action = ev.getAction();
            float x = ev.getX();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Touching down halts any running animation and clears the pending index, so
                    // the row stays under the finger.
                    stopScroll();
                    mLastMotionX = x;
                    mLastTouchDownX = x;
                    mLastMotionXRemainder = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: last x 100, remainder 0, new x 98.4 gives diff 1.6, scroll(1),
                    // remainder 0.6; next x 97.9 gives diff 1.1, scroll(1), remainder 0.1.
                    final float diff = mLastMotionX + mLastMotionXRemainder - x;
                    if (Math.abs(diff) >= 1) {
                        scroll((int) diff);
                        mLastMotionX = x;
                        mLastMotionXRemainder = diff - (int) diff;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mIsBeingDragged = false;
                    scrollBack();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    break;
                case MotionEvent.ACTION_UP:
                    VelocityTracker velocityTracker = mVelocityTracker;
                    // Units of 1000 make the velocity pixels per second, the unit FlickScroller's
                    // deceleration is built on.
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    
                    if ((Math.abs(velocityX) > mMinimumFlingVelocity) && (getChildCount() > 0)) {
                        // Velocity is negated because a finger moving left (negative velocity)
                        // must increase scrollX.
                        flick(- velocityX);
                    } else {
                        scrollBack();
                    }
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    mIsBeingDragged = false;
                    break;
            }
        }
        return true;
    }

    public boolean isBeingDragged() {
        return mIsBeingDragged;
    }

    public int passedIndex() {
        return mPassedIndex;
    }

    public int nextIndex() {
        return mNextIndex;
    }

    /**
     * When a child lies ahead in the flick direction, flick just snaps to it. Moving right means
     * the first child whose left edge is past scrollX. Moving left means the child straddling
     * scrollX. Only when neither exists does it run a free flick, which may overrun the content by
     * half the view width on either side. In that free flick, deceleration hardens past 0 and past
     * the last child's right minus the inner width. The fresh scroller has no interpolator, so
     * snaps use the viscous-fluid curve.
     */
    public void flick(int velocityX) {
        mScroller = new FlickScroller(getContext());

        int scrollX = getScrollX();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int left = view.getLeft();
            if ((velocityX > 0 && left > scrollX) ||
                    (velocityX < 0 && left < scrollX && scrollX < view.getRight())
            ) {
                snapTo(i);
                return;
            }
        }

        // Makes computeScroll call scrollBack when this flick ends, so the row still settles on a
        // child.
        mMode = FLICK_MODE;

        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int right = getChildAt(count - 1).getRight();

        // The half-width margin matches the overscroll limit used by scroll during drags.
        int offset = getWidth() / 2;
        mScroller.flickX(scrollX, velocityX, 
                -offset, right - width + offset,
                0, right - width);
        invalidate();
    }

    public void scrollBack() {
        // Snaps started here ease out with DecelerateInterpolator(1.5); mMode is set to
        // SCROLL_MODE so computeScroll commits the index afterwards.
        mScroller = new FlickScroller(getContext(), new DecelerateInterpolator(1.5f));
        mMode = SCROLL_MODE;

        int scrollX = getScrollX();
        final int count = getChildCount();
        int index = count - 1;
        // Picks the first child starting right of scrollX or the one before it, whichever left
        // edge is nearer; ties go to the later child, and with no child to the right the last
        // child is chosen. Example with lefts 0, 300, 600: scrollX 200 gives 200 vs 100, so child
        // 1; scrollX 100 gives 100 vs 200, so child 0.
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int left = view.getLeft();
            if (left > scrollX) {
                index = i;
                if (i > 0) {
                    if (scrollX - getChildAt(i - 1).getLeft() < left - scrollX) {
                        index--;
                    }
                }
                break;
            }
        }
        snapTo(index);
    }

    /**
     * Applies a drag step of dx pixels (positive scrolls right). Past an edge the step is halved,
     * and a step is capped so the view never overruns either end by more than half its width.
     */
    private void scroll(int dx) {
        int width = getWidth();
        int scrollX = getScrollX();
        int paddingRight = getPaddingRight();
        // leftBound is positive when scrolled past the left edge; rightBound is negative when the
        // last child's right edge has moved inside the right padding line.
        int leftBound = -scrollX;
        int rightBound = getChildAt(getChildCount() - 1).getRight() - scrollX - (width - paddingRight);

        if (leftBound > 0 || rightBound < 0) {
            // Dragging past an edge moves at half speed
            dx /= 2;
        }

        if(dx < 0) {
            // Example with width 400 at scrollX -150: leftBound 150 halves dx -100 to -50, over is
            // -50, so scrollX becomes -200; at -200 over is 0 and further left drags do nothing.
            int over = leftBound - width / 2;
            if (over < 0) {
                scrollBy(Math.max(over, dx), 0);
            }
        } else if(dx > 0) {
            int over = rightBound + width / 2;
            if (over > 0)  {
                scrollBy(Math.min(over, dx), 0);
            }
        }
    }

    public int currentIndex() {
        return mCurrentIndex;
    }

    public View getCurrentChild() {
        return getChildAt(mCurrentIndex);
    }

    public void snapTo(View view) {
        snapTo(indexOfChild(view));
    }

    /**
     * Animates over the scroller's default 500 ms to the child's left edge. The index becomes
     * current only when computeScroll sees the animation finish. The curve is that of whichever
     * scroller flick or scrollBack last created.
     */
    public void snapTo(int index) {
        stopScroll();
        mMode = SCROLL_MODE;
        setNextIndex(index);

        View view = getChildAt(index);
        int scrollX = getScrollX();
        mScroller.startScroll(scrollX, 0, view.getLeft() - scrollX, 0);
        invalidate();
    }

    public void scrollTo(View view) {
        scrollTo(indexOfChild(view));
    }

    /**
     * Jumps without animation and reports the index change to the listener at once, unlike snapTo.
     */
    public void scrollTo(int index) {
        stopScroll();
        setCurrentIndex(index);

        View view = getChildAt(index);
        scrollTo(view.getLeft(), 0);
    }

    /**
     * Aborting moves the scroller to its final position, but scrollX is not updated here; the
     * pending index is dropped either way.
     */
    private void stopScroll() {
        if (!isScrollFinished()) {
            mScroller.abortAnimation();
        }
        setNextIndex(INVALID_INDEX);
    }

    private boolean isScrollFinished() {
        return mScroller.isFinished();
    }

    /**
     * Notifies onScreenChange only when the index actually changes; the listener gets the new
     * index and the one current before it.
     */
    private void setCurrentIndex(int index) {
        if (mCurrentIndex != index) {
            int passedIndex = mCurrentIndex;
            mPassedIndex = index;
            mCurrentIndex = index;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScreenChange(this, index, passedIndex);
            }
        }
    }

    /**
     * Before replacing a pending target, stores it in mPassedIndex.
     */
    private void setNextIndex(int index) {
        if (mNextIndex != INVALID_INDEX) {
            mPassedIndex = mNextIndex;
        }
        mNextIndex = index;
    }

    /**
     * Height follows the usual margin-aware rule, but the width spec is UNSPECIFIED, so each child
     * picks its own width rather than being squeezed into this view.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
            int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin,
                MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    public static interface OnScrollListener {
        public void onScroll(FlickScrollView view);
        public void onScreenChange(FlickScrollView view, int currentIndex, int passedIndex);
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this);
        }
    }

    @Override
    public void computeScroll() {
        final FlickScroller scroller = mScroller;
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int x = scroller.getCurrX();
            if (oldX != x) {
                scrollTo(x, 0);
            }
            invalidate();
        } else {
            // A finished flick chains into scrollBack. A finished snap promotes mNextIndex to
            // current, and the listener fires at that point.
            switch (mMode) {
                case FLICK_MODE:
                    stopScroll();
                    scrollBack();
                    break;
                case SCROLL_MODE:
                    if (mNextIndex != INVALID_INDEX) {
                        setCurrentIndex(mNextIndex);
                        setNextIndex(INVALID_INDEX);
                    }
                    stopScroll();
                    break;
            }
        }
    }
}
