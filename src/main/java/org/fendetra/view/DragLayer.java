/*
 * Runs drag and drop among this layer's descendants. A caller starts a drag on a child view, and
 * the layer adds a scaled, translucent bitmap copy that follows the finger. It finds the deepest
 * visible DropTarget under the touch and animates the copy into the drop rectangle.
 * onInterceptTouchEvent records the down position and claims the touch stream only while mDragging
 * is true, so startDrag must follow a recorded down event. onTouchEvent moves the copy, sends
 * drag-over and drag-out callbacks, and arms delayed edge scrolling. drop starts the end
 * animation, and onAnimationEnd then calls endDrag, which restores the original view.
 */
package org.fendetra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.fendetra.widget.MultiTouchController;

public class DragLayer extends FrameLayout implements Animation.AnimationListener {

	static final String TAG = "DragLayer";

	public interface DragListener {
		void onDragStart(View view, MotionEvent event);
		void onDrag(View view, MotionEvent event);
		void onDragEnd(View view, MotionEvent event);
		void onDragComplete(View view);
	}

	public interface DropTarget {
		void onDragOver(View view, float targetX, float targetY);
		void onDragOut(View view, float targetX, float targetY);
		void onDrop(View view, float targetX, float targetY);
		Rect getDropRect(DragLayer layer, View view, float targetX, float targetY);
		void onDropComplete(View view, float targetX, float targetY);
	}

	public interface DragScroller {
		void scrollLeft();
		void scrollRight();
	}

	/**
	 * Length in milliseconds of the vibration when a drag starts.
	 */
	private static final int VIBRATE_DURATION = 35;

	private static final int SCROLL_LEFT = 0;
	private static final int SCROLL_RIGHT = 1;
	/**
	 * Milliseconds the finger must stay in an edge zone before one page scroll fires.
	 */
	private static final int SCROLL_DELAY = 600;
	private static final int SCROLL_ZONE = 35;		// dips

	private static final float DRAG_ALPHA = 0.75f;
	/**
	 * Extra width, in dips, added to the dragged copy; startDrag turns it into a scale factor.
	 */
	private static final float DRAG_SCALE = 10.0f;		// dips

	private static final int SCALE_UP_DURATION = 80;
	private static final int TRANSLATE_DURATION = 200;

	/**
	 * OUTSIDE means no scroll is posted, and WAITING means mScrollRunner is posted. The state goes
	 * back to OUTSIDE after the runner scrolls, so a move that stays in the zone arms another
	 * scroll.
	 */
	private final static int SCROLL_OUTSIDE_ZONE = 0;
	private final static int SCROLL_WAITING_IN_ZONE = 1;
	private int mScrollState = SCROLL_OUTSIDE_ZONE;

	private final ScrollRunner mScrollRunner = new ScrollRunner();

	private Vibrator mVibrator;

	/**
	 * Copy of the last handled event, passed to DragListener callbacks.
	 */
	private MotionEvent mMotionEvent;

	private final MultiTouchController mMultiTouchController =
		MultiTouchController.getInstance();
	private boolean mDragging = false;
	private boolean mDropping = false;

	private float mLastMotionX;
	private float mLastMotionY;

	private DragListener mDragListener;
	private DragScroller mDragScroller;
	private DropTarget mLastDropTarget;
	/**
	 * Target-relative coordinates from the last drop, passed to onDropComplete; each down event
	 * resets them to zeros.
	 */
	private int[] mLastDroppedCoords = new int[2];

	// The view that is being dragged around the screen
	private View mDragTarget;

	// The view that draws the dragged item's image transparent and
	// positioned in global coordinates
	private ImageView mDragView;

	/**
	 * Top-left of the dragged copy in this layer's coordinates.
	 */
	private float mDragLeft;
	private float mDragTop;
	/**
	 * Finger position relative to the dragged view's top-left when the drag started.
	 */
	private float mTouchOffsetX;
	private float mTouchOffsetY;
	/**
	 * Half the growth of the scaled bitmap, which keeps the copy centred over the original.
	 */
	private int mBitmapOffsetX, mBitmapOffsetY;

	private int mScrollZone;

	private float mDragScale;
	private AlphaAnimation mStartAlphaAnimation;
	private AlphaAnimation mEndAlphaAnimation;

	private InputMethodManager mInputMethodManager;
	private final Rect mRect = new Rect();

	public DragLayer(Context context) {
		this(context, null);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DisplayMetrics metrics =
			getContext().getResources().getDisplayMetrics();
		// Adding 0.5 rounds to the nearest pixel; density 2.0 gives 70 px.
		mScrollZone = (int)(metrics.density * SCROLL_ZONE + 0.5f);
		// Kept as a float; density 1.5 gives 15.5.
		mDragScale = (metrics.density * DRAG_SCALE) + 0.5f;

		mStartAlphaAnimation = new AlphaAnimation(1.0f, DRAG_ALPHA);
		mEndAlphaAnimation = new AlphaAnimation(DRAG_ALPHA, 1.0f);

		mVibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Events the controller rejects are not processed; interception just follows the drag
		// state.
		if (!mMultiTouchController.handle(ev)) {
			// Do not handle event. Wait next event.
			return mDragging;
		}

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		// The copy is kept because the framework may recycle the event after dispatch.
		mMotionEvent = MotionEvent.obtain(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mLastDropTarget = null;
			mLastDroppedCoords = new int[2];
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Finish an active drag here as well.
			if (mDragging) {
				drop(x, y);
			}
			break;
		default:
			break;
		}

		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Handles events only during a drag that is not already animating its drop; otherwise it
		// returns false.
		boolean isChildTouched =
			(mDragging && !mDropping && mMultiTouchController.handle(ev));
		if (!isChildTouched) {
			return false;
		}

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		mMotionEvent = MotionEvent.obtain(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
    		mLastMotionX = x;
    		mLastMotionY = y;
            break;
        case MotionEvent.ACTION_MOVE:
        	if (mDragListener != null) {
        		mDragListener.onDrag(mDragTarget, mMotionEvent);
        	}

        	final int oldLeft = (int)mDragLeft;
            final int oldTop = (int)mDragTop;

            mLastMotionX = x;
            mLastMotionY = y;
            // Keeps the grabbed point under the finger. For example, a finger at 300 with touch
            // offset 30 and bitmap offset 7 puts the copy's left at 263.
            mDragLeft = x - mTouchOffsetX - mBitmapOffsetX;
            mDragTop = y - mTouchOffsetY - mBitmapOffsetY;

            final int newLeft = (int)mDragLeft;
            final int newTop = (int)mDragTop;
            final ImageView dragView = mDragView;
            LayoutParams lp = (LayoutParams)dragView.getLayoutParams();
            lp.setMargins(newLeft, newTop, 0, 0);
            dragView.setLayoutParams(lp);

            final int[] xy = new int[2];
            // xy receives the touch point relative to the found target.
            DropTarget dropTarget = findDropTarget((int)x, (int)y, xy);
            if (dropTarget != null) {
            	dropTarget.onDragOver(mDragTarget, xy[0], xy[1]);
            }
            if (mLastDropTarget != dropTarget) {
            	// Drag-out goes to the previous target, using the coordinates found for the new
            	// one, or zeros when there is none.
            	if (mLastDropTarget != null) {
            		mLastDropTarget.onDragOut(mDragTarget, xy[0], xy[1]);
            	}
            }
            mLastDropTarget = dropTarget;

            // scroll
            if (x < mScrollZone) {
            	// Arms a single delayed scroll on entering the zone; further moves inside do not
            	// re-post until the runner resets the state.
            	if (mScrollState == SCROLL_OUTSIDE_ZONE) {
            		mScrollState = SCROLL_WAITING_IN_ZONE;
            		mScrollRunner.setDirection(SCROLL_LEFT);
            		postDelayed(mScrollRunner, SCROLL_DELAY);
            	}
            } else if (x > getWidth() - mScrollZone) {
            	if (mScrollState == SCROLL_OUTSIDE_ZONE) {
            		mScrollState = SCROLL_WAITING_IN_ZONE;
            		mScrollRunner.setDirection(SCROLL_RIGHT);
            		postDelayed(mScrollRunner, SCROLL_DELAY);
            	}
            } else {
            	if (mScrollState == SCROLL_WAITING_IN_ZONE) {
            		mScrollState = SCROLL_OUTSIDE_ZONE;
            		removeCallbacks(mScrollRunner);
            	}
            }
            break;
        case MotionEvent.ACTION_UP:
        	removeCallbacks(mScrollRunner);
            drop(x, y);
        	break;
        case MotionEvent.ACTION_CANCEL:
        	removeCallbacks(mScrollRunner);
        	mScrollState = SCROLL_OUTSIDE_ZONE;
        	// Cancel ends the drag at once, without onDrop or an animation.
        	endDrag();
        	break;
        }

    	return true;
	}

	/**
	 * Start drag and drop.
	 */
	public void startDrag(final View view) {
		if (mDragListener != null) {
			// Receives the last event recorded in either touch handler.
			mDragListener.onDragStart(view, mMotionEvent);
		}

		if (mInputMethodManager == null) {
			mInputMethodManager = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

		final Rect r = mRect;
		// Maps the view's scrolled origin into layer coordinates. A view at (100,200) touched at
		// (130,240) gives touch offsets (30,40).
		r.set(view.getScrollX(), view.getScrollY(), 0, 0);
		this.offsetDescendantRectToMyCoords(view, r);
	    this.mTouchOffsetX = this.mLastMotionX - r.left;
	    this.mTouchOffsetY = this.mLastMotionY - r.top;

	    view.clearFocus();
	    view.setPressed(false);

	    // Caching is forced on, with a transparent background, so the snapshot can be taken; all
	    // three settings are restored after copying.
	    final boolean willNotCache = view.willNotCacheDrawing();
	    view.setWillNotCacheDrawing(false);

	    // Reset the drawing cache background color to fully transparent
	    // for the duration of this operation
	    final int color = view.getDrawingCacheBackgroundColor();
	    view.setDrawingCacheBackgroundColor(0);

		// A cache built with another background colour is discarded, so the rebuild uses
		// transparency.
		if (color != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();
		Bitmap viewBitmap = view.getDrawingCache();
		final int viewWidth = viewBitmap.getWidth();
		final int viewHeight = viewBitmap.getHeight();

		Matrix matrix = new Matrix();
		// Both axes grow by the same factor. Width 100 with mDragScale 15.5 gives about 1.155, so
		// the copy is about 115 wide.
		float scale = (view.getWidth() + mDragScale) / view.getWidth();
		matrix.setScale(scale, scale);
		Bitmap dragBitmap = Bitmap.createBitmap(viewBitmap, 0, 0,
				viewWidth, viewHeight, matrix, true);

		ImageView dragView = mDragView = new ImageView(getContext());
		dragView.setImageBitmap(dragBitmap);
		dragView.setAlpha(191);				// 75% = 255 * 0.75

		// Restores the views drawing state
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);

		AnimationSet scaleUpAnimation = new AnimationSet(true);
		// Starting at 1/scale makes the copy appear at the original size and grow around its
		// centre.
		scaleUpAnimation.addAnimation(
				new ScaleAnimation(1 / scale, 1.0f, 1 / scale, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		scaleUpAnimation.addAnimation(mStartAlphaAnimation);

		scaleUpAnimation.setDuration(SCALE_UP_DURATION);

		dragView.setAnimation(scaleUpAnimation);

		int bitmapWidth = dragBitmap.getWidth();
		int bitmapHeight = dragBitmap.getHeight();
		// For example, width 100 scaled to 115 gives offset 7 by integer division.
		mBitmapOffsetX = (bitmapWidth - viewWidth) / 2;
		mBitmapOffsetY = (bitmapHeight - viewHeight) / 2;
		mDragLeft = mLastMotionX - mTouchOffsetX - mBitmapOffsetX;
		mDragTop = mLastMotionY - mTouchOffsetY - mBitmapOffsetY;

		// Hidden while the copy is dragged; endDrag makes it visible again.
		view.setVisibility(View.INVISIBLE);

        mDragging = true;
        mDragTarget = view;

        mVibrator.vibrate(VIBRATE_DURATION);

        LayoutParams lp =
        	new LayoutParams(bitmapWidth, bitmapHeight, Gravity.LEFT | Gravity.TOP);
        lp.setMargins((int)mDragLeft, (int)mDragTop, 0, 0);
        addView(mDragView, lp);
	}

	/**
	 * Does nothing unless dragging. It calls onDropComplete on the last target, then
	 * onDragComplete, then shows the original view and removes the copy.
	 */
	private void endDrag() {
		if (mDragging) {
			mDragging = false;
			mDropping = false;

			if (mLastDropTarget != null) {
				mLastDropTarget.onDropComplete(mDragTarget,
						mLastDroppedCoords[0], mLastDroppedCoords[1]);
			}

			if (mDragListener != null) {
				mDragListener.onDragComplete(mDragTarget);
			}

			if (mDragTarget != null) {
				mDragTarget.setVisibility(View.VISIBLE);
				mDragTarget = null;
			}

			removeView(mDragView);
			mDragView = null;
		}
	}

	/**
	 * Marks the drop in progress so onTouchEvent ignores events. If no target supplies a
	 * rectangle, the copy flies back to the original view. The animation's end then calls endDrag.
	 */
	private void drop(float x, float y) {
    	View dragTarget = mDragTarget;

    	if (mDragListener != null) {
    		mDragListener.onDragEnd(dragTarget, mMotionEvent);
    	}

    	mDropping = true;

    	ImageView dragView = mDragView;
    	Rect toRect = null;
        int[] xy = new int[2];
        DropTarget dropTarget = mLastDropTarget = findDropTarget((int)x, (int)y, xy);

        if (dropTarget != null) {
        	mLastDroppedCoords = xy;
        	dropTarget.onDrop(dragTarget, xy[0], xy[1]);
        	toRect = dropTarget.getDropRect(this, dragTarget, xy[0], xy[1]);
        }

        if (toRect == null) {
        	// The default getDropRect never returns null, so the immediate endDrag below runs only
        	// if an override returns null.
        	toRect = getDropRect(dragTarget, x, y);
        }

        if (toRect != null) {
        	// For example, a target 100 wide with a copy 115 wide gives 0.87. Without pivot
        	// arguments, scaling is about the copy's top-left, which the translation moves onto
        	// the rectangle's top-left.
        	float scale = (float)toRect.width() / dragView.getWidth();
        	AnimationSet translateAnimation = new AnimationSet(true);
        	translateAnimation.addAnimation(new ScaleAnimation(1.0f, scale, 1.0f, scale));
        	translateAnimation.addAnimation(
        			new TranslateAnimation(0, toRect.left - mDragLeft, 0,
        					toRect.top - mDragTop));
        	translateAnimation.addAnimation(mEndAlphaAnimation);

        	translateAnimation.setDuration(TRANSLATE_DURATION);
        	translateAnimation.setAnimationListener(this);

        	dragView.startAnimation(translateAnimation);
        } else {
        	endDrag();
        }
    }

	/**
	 * Check this DragLayer's children.
	 */
	private DropTarget findDropTarget(int x, int y, int[] xy) {
		return findDropTarget(this, x, y, xy);
	}

	/**
	 * Children are checked in reverse index order, the topmost drawn first, with coordinates
	 * shifted by the root's scroll. A group is searched before it is tested itself, so the deepest
	 * visible target wins. xy is set relative to the returned target.
	 */
	private DropTarget findDropTarget(ViewGroup root, int x, int y, int[] xy) {
        final Rect r = mRect;
        DropTarget dropTarget;
        x += root.getScrollX();
        y += root.getScrollY();
        final int count = root.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = root.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                // The hit rectangle is in the root's coordinates, matching the scroll-adjusted x
                // and y.
                child.getHitRect(r);

                if (r.contains(x, y)) {
                	if (child instanceof ViewGroup) {
                		dropTarget =
                			findDropTarget((ViewGroup)child,
                					x - child.getLeft(), y - child.getTop(), xy);
                		if (dropTarget != null) {
                			return dropTarget;
                		}
                	}
                	if (child instanceof DropTarget) {
                		xy[0] = x - child.getLeft();
                		xy[1] = y - child.getTop();
                		return (DropTarget)child;
                	}
                }
            }
        }
        return null;
    }

	/**
	 * Returns the view's drawing rectangle mapped into this layer's coordinates; subclasses may
	 * override it.
	 */
	protected Rect getDropRect(View view, float x, float y) {
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(view, rect);
		return rect;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDragScroller(DragScroller scroller) {
		mDragScroller = scroller;
	}

	private class ScrollRunner implements Runnable {

		private int mDirection;

		@Override
		public void run() {
			// With no DragScroller nothing happens, and the state stays WAITING until the finger
			// leaves the zone.
			if (mDragScroller != null) {
				if (mDirection == SCROLL_LEFT) {
					mDragScroller.scrollLeft();
				} else {
					mDragScroller.scrollRight();
				}
				mScrollState = SCROLL_OUTSIDE_ZONE;
			}
		}

		void setDirection(int direction) {
			mDirection = direction;
		}
	}

	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public void onAnimationEnd(Animation animation) {
		// Acts only while a drop is in progress; endDrag clears the flag.
		if (mDropping) {
			endDrag();
		}
	}
}
