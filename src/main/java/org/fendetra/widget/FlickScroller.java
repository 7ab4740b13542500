/*
 * Computes positions over time for two motions, both advanced by polling computeScrollOffset. A
 * plain scroll eases from a start to a fixed target over a duration, through the given
 * interpolator or a built-in viscous-fluid curve. A flick decelerates from an initial velocity,
 * and once it crosses a stop border it decelerates ten times harder; positions are clamped to a
 * min and max range. startScroll or flick sets mMode and the shared start, final and duration
 * fields, and computeScrollOffset reads them against the animation clock.
 */
package org.fendetra.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Computes scroll positions for plain scrolls and for flicks, which
 * decelerate much harder once they have passed a border.
 */
public class FlickScroller  {
    private int mMode;

    private int mStartX;
    private int mStartY;
    private int mFinalX;
    private int mFinalY;

    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;

    private int mCurrX;
    private int mCurrY;
    private long mStartTime;
    private int mDuration;
    private Interpolator mInterpolator;

    private float mDeltaX;
    private float mDeltaY;
    private boolean mFinished;
    private float mDurationReciprocal;
    private float mViscousFluidScale;
    private float mViscousFluidNormalize;

    private float mDeceleration1;
    private float mDeceleration2;
    private int mDurationX1;
    private int mDurationX2;
    private int mDurationY1;
    private int mDurationY2;
    private float mVelocityX1;
    private float mVelocityX2;
    private float mVelocityY1;
    private float mVelocityY2;

    private static final int DEFAULT_DURATION = 500;
    private static final int SCROLL_MODE = 0;
    private static final int FLICK_MODE = 1;

    public FlickScroller(Context context) {
        this(context, null);
    }

    public FlickScroller(Context context, Interpolator interpolator) {
        mFinished = true;
        mInterpolator = interpolator;

        // Converts density to pixels per inch (160 dpi per density unit) so deceleration is in
        // pixels per second squared.
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        // 9.8 m/s^2 expressed in inches per second squared
        mDeceleration1 = 385.826f * ppi * ViewConfiguration.getScrollFriction();
        mDeceleration2 = mDeceleration1 * 10.0f;
    }

    public final boolean isFinished() {
        return mFinished;
    }

    public final void forceFinished(boolean finished) {
        mFinished = finished;
    }

    public final int getDuration() {
        return mDuration;
    }

    public final int getCurrX() {
        return mCurrX;
    }

    public final int getCurrY() {
        return mCurrY;
    }

    public final int getStartX() {
        return mStartX;
    }

    public final int getStartY() {
        return mStartY;
    }

    public final int getFinalX() {
        return mFinalX;
    }

    public final int getFinalY() {
        return mFinalY;
    }

    /**
     * Updates the current position from elapsed time. It returns false only when already finished,
     * so the call that reaches the end still returns true with the final position set.
     */
    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);

        if (timePassed < mDuration) {
            switch (mMode) {
            case SCROLL_MODE:
                // Normalized progress from 0 to 1, used as the interpolator input.
                float sc = timePassed * mDurationReciprocal;
    
                if (mInterpolator == null)
                    sc = viscousFluid(sc); 
                else
                    sc = mInterpolator.getInterpolation(sc);
    
                mCurrX = mStartX + Math.round(sc * mDeltaX);
                mCurrY = mStartY + Math.round(sc * mDeltaY);
    
                if (mCurrX == mFinalX && mCurrY == mFinalY) {
                    mFinished = true;
                }
                break;
            case FLICK_MODE:
                float distanceX;
                float distanceY;

                // Each axis follows two phases: normal deceleration up to the border, then the
                // harder deceleration with the velocity left at the border, until that axis stops.
                float timePassedSeconds = timePassed / 1000.0f;

                // Sign of the initial velocity, so deceleration always opposes motion in either
                // direction.
                int dx = (mVelocityX1 >= 0) ? 1 : -1;
                int dy = (mVelocityY1 >= 0) ? 1 : -1;

                if (timePassed < mDurationX1) {
                    distanceX = (mVelocityX1 * timePassedSeconds) - dx * (mDeceleration1 * timePassedSeconds * timePassedSeconds / 2.0f);
                } else {
                    float timePassedSecondsX1 = mDurationX1 / 1000.0f;
                    // Phase-two time is capped at that phase's duration, so the axis holds still
                    // once it has stopped while the other axis may still be moving.
                    float timePassedSecondsX2 = Math.min(timePassedSeconds - timePassedSecondsX1, mDurationX2 / 1000.0f);
                    float distanceX1 = (mVelocityX1 * timePassedSecondsX1) - dx * (mDeceleration1 * timePassedSecondsX1 * timePassedSecondsX1 / 2.0f);
                    float distanceX2 = (mVelocityX2 * timePassedSecondsX2) - dx * (mDeceleration2 * timePassedSecondsX2 * timePassedSecondsX2 / 2.0f);
                    distanceX = (int) (distanceX1 + distanceX2);
                }

                if (timePassed < mDurationY1) {
                    distanceY = (mVelocityY1 * timePassedSeconds) - dy * (mDeceleration1 * timePassedSeconds * timePassedSeconds / 2.0f);
                } else {
                    float timePassedSecondsY1 = mDurationY1 / 1000.0f;
                    float timePassedSecondsY2 = Math.min(timePassedSeconds - timePassedSecondsY1, mDurationY2 / 1000.0f);
                    float distanceY1 = (mVelocityY1 * timePassedSecondsY1) - dy * (mDeceleration1 * timePassedSecondsY1 * timePassedSecondsY1 / 2.0f);
                    float distanceY2 = (mVelocityY2 * timePassedSecondsY2) - dy * (mDeceleration2 * timePassedSecondsY2 * timePassedSecondsY2 / 2.0f);
                    distanceY = distanceY1 + distanceY2;
                }

                mCurrX = mStartX + Math.round(distanceX);
                // Clamped to the flick's min and max range; reaching the final position on both
                // axes ends the flick before its full duration.
                mCurrX = Math.min(mCurrX, mMaxX);
                mCurrX = Math.max(mCurrX, mMinX);
                mCurrY = mStartY + Math.round(distanceY);
                mCurrY = Math.min(mCurrY, mMaxY);
                mCurrY = Math.max(mCurrY, mMinY);

                if (mCurrX == mFinalX && mCurrY == mFinalY) {
                    mFinished = true;
                }
                
                break;

            }

        } else {
            // Past the duration the position snaps to the final one, covering rounding that left
            // it short.
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }

        return true;
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    /**
     * Scroll mode: progress is timePassed / duration, run through the interpolator or
     * viscousFluid, then scaled by dx and dy.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mMode = SCROLL_MODE;
        mFinished = false;
        mDuration = duration;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDeltaX = dx;
        mDeltaY = dy;
        mDurationReciprocal = 1.0f / mDuration;
        mViscousFluidScale = 8.0f;
        // The normalizer must be 1 while viscousFluid(1) is evaluated; its reciprocal then makes
        // the curve end exactly at 1.
        mViscousFluidNormalize = 1.0f;
        mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    public void flickX(int startX, int velocityX, int minX, int maxX, int stopLeft, int stopRight) {
        flick(startX, 0, velocityX, 0, minX, maxX, 0, 0, stopLeft, 0, stopRight, 0);
    }

    /**
     * Splits each axis into two phases. The first runs from the start to the stop border ahead in
     * the velocity's direction, at the normal deceleration. The second uses the speed left at the
     * border and the harder deceleration. If the start lies outside the stops, the distance is 0
     * and the whole flick is phase two. Example with deceleration 1000, velocity 2000 and border
     * 1500 away: border speed is 1000, phase one takes 1000 ms and 1500 px, and phase two takes
     * 100 ms and 50 px. The final position is start + 1550, clamped to the range.
     */
    public void flick(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int stopLeft, int stopTop, int stopRight, int stopBottom) {
        mMode = FLICK_MODE;
        mFinished = false;

        int distanceToStopX = 0;
        int distanceToStopY = 0;

        if (stopLeft < startX && startX < stopRight) {
            int stopX = (velocityX >= 0)
                ? stopRight
                : stopLeft; 
            distanceToStopX = Math.abs(stopX - startX);
        }
        if (stopTop < startY && startY < stopBottom) {
            int stopY = (velocityY >= 0)
                ? stopBottom
                : stopTop; 
            distanceToStopY = Math.abs(stopY - startY);
        }

        float velocityX1 = velocityX;
        // From v² = v0² - 2ad, the speed remaining on reaching the border.
        float velocityX2 = (float) Math.sqrt((velocityX * velocityX) - (2.0f * mDeceleration1 * distanceToStopX));
        float velocityY1 = velocityY;
        float velocityY2 = (float) Math.sqrt((velocityY * velocityY) - (2.0f * mDeceleration1 * distanceToStopY));

        // NaN means the flick stops before reaching the border
        if (Float.isNaN(velocityX2)) {
            velocityX2 = 0;
        } else if (velocityX < 0) {
            velocityX2 *= -1;
        }
        if (Float.isNaN(velocityY2)) {
            velocityY2 = 0;
        } else if (velocityY < 0) {
            velocityY2 *= -1;
        }

        mVelocityX1 = velocityX1;
        mVelocityX2 = velocityX2;
        mVelocityY1 = velocityY1;
        mVelocityY2 = velocityY2;

        // Each phase lasts as long as its deceleration needs to remove its share of speed; the
        // overall duration is the longer axis total.
        mDurationX1 = (int) (1000 * Math.abs(velocityX1 - velocityX2) / mDeceleration1);
        mDurationX2 = (int) (1000 * Math.abs(velocityX2) / mDeceleration2);
        mDurationY1 = (int) (1000 * Math.abs(velocityY1 - velocityY2) / mDeceleration1);
        mDurationY2 = (int) (1000 * Math.abs(velocityY2) / mDeceleration2);

        mDuration = Math.max((mDurationX1 + mDurationX2), (mDurationY1 + mDurationY2));
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;

        // Phase distances use the same kinematics, (v0² - v²) / 2a, and carry the velocity's sign.
        int distanceX1 = (int) (((velocityX * velocityX) - (velocityX2 * velocityX2)) / (2.0f * mDeceleration1));
        int distanceY1 = (int) (((velocityY * velocityY) - (velocityY2 * velocityY2)) / (2.0f * mDeceleration1));
        int distanceX2 = (int) ((velocityX2 * velocityX2) / (2.0f * mDeceleration2));
        int distanceY2 = (int) ((velocityY2 * velocityY2) / (2.0f * mDeceleration2));

        int distanceX = ((velocityX < 0) ? -1 : 1) * (distanceX1 + distanceX2);
        int distanceY = ((velocityY < 0) ? -1 : 1) * (distanceY1 + distanceY2);

        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;

        mFinalX = startX + distanceX;
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);
        mFinalY = startY + distanceY;
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);
    }

    /**
     * Maps progress 0..1 through a fast-start curve scaled by 8. Below scaled 1 it follows x - (1
     * - e^-x). Above that it approaches 1 exponentially, starting from 1/e so the two pieces meet.
     */
    private float viscousFluid(float x) {
        x *= mViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787944117f;   // 1/e == exp(-1)
            x = 1.0f - (float)Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= mViscousFluidNormalize;
        return x;
    }

    /**
     * Stops the animation and moves the current position to the final
     * position, i.e. {@link #getFinalX()} and {@link #getFinalY()}.
     */
    public void abortAnimation() {
        mCurrX = mFinalX;
        mCurrY = mFinalY;
        mFinished = true;
    }

    /**
     * Extend the scroll animation. This allows a running animation to scroll
     * further and longer, when used with {@link #setFinalX(int)} or
     * {@link #setFinalY(int)}.
     * 
     * @param extend
     *        Additional time to scroll in milliseconds.
     * @see #setFinalX(int)
     * @see #setFinalY(int)
     */
    public void extendDuration(int extend) {
        // The new duration counts from the original start, so extend is added to the time already
        // elapsed.
        int passed = timePassed();
        mDuration = passed + extend;
        mDurationReciprocal = 1.0f / mDuration;
        mFinished = false;
    }

    /**
     * Returns the time elapsed since the beginning of the scrolling.
     * 
     * @return The elapsed time in milliseconds.
     */
    public int timePassed() {
        return (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }

    /**
     * Sets the final position (X) for this scroller.
     * 
     * @param newX The new X offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalY(int)
     */
    public void setFinalX(int newX) {
        mFinalX = newX;
        // mDeltaX only drives scroll mode; in flick mode positions still come from the velocities.
        mDeltaX = mFinalX - mStartX;
        mFinished = false;
    }

    /**
     * Sets the final position (Y) for this scroller.
     * 
     * @param newY The new Y offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalX(int)
     */
    public void setFinalY(int newY) {
        mFinalY = newY;
        mDeltaY = mFinalY - mStartY;
        mFinished = false;
    }
}
