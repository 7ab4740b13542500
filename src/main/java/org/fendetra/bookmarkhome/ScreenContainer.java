/*
 * A horizontally flicked container of screens that draws only the children near the visible
 * position and removes empty screens. dispatchDraw picks an inclusive range of child indices from
 * the scroll state reported by FlickScrollView. removeVacantScreen collects empty screens past the
 * first AppSettings.MIN_SCREEN and moves the current position back by the number removed before
 * it. It then removes them from the highest index down and reports the change through
 * updateScrollScreens.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;

import org.fendetra.view.FlickScrollView;

public class ScreenContainer extends FlickScrollView {
	
	static final String TAG = "ScreenContainer";
	
	public interface OnScreenChangeListener {
		public void onScreenChange(ScreenContainer screen);
	}
	
	private OnScreenChangeListener mOnScreenChangeListener;
	
	public ScreenContainer(Context context) {
		this(context, null);
	}
	
	public ScreenContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Asks ViewGroup to draw the children from their drawing caches.
		setChildrenDrawnWithCacheEnabled(true);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int currentDrawn = passedIndex();
		int nextDrawn = nextIndex();
		
		// pick children to be drawn
		final int start, end;
		// While dragging, or while a next index is set, two screens can be visible. For example,
		// current 2 and next 3 draws children 2 through 3.
		if (isBeingDragged() || nextDrawn != INVALID_INDEX) {
			final int childCount = getChildCount();
			if (nextDrawn >= 0 && nextDrawn < childCount &&
					Math.abs(currentDrawn - nextDrawn) == 1) {
				// scrolling
				start = Math.min(currentDrawn, nextDrawn);
				end = Math.max(currentDrawn, nextDrawn);
			} else {
				// Otherwise both neighbours are drawn, clamped to valid indices. With current 0
				// and 5 children, this draws 0 through 1.
				start = Math.max(currentDrawn - 1, 0);
				end = Math.min(currentDrawn + 1, childCount - 1);
			}
		} else {
			// not scrolling
			start = end = currentDrawn;
		}
		
		final long drawingTime = getDrawingTime();
		// The range is inclusive, and children outside it are not drawn at all.
		for (int i = start; i <= end; i++) {
			drawChild(canvas, getChildAt(i), drawingTime);
		}
	}
	
	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		mOnScreenChangeListener = listener;
	}
	
	/**
	 * Notifies current screens state to a {@link OnScreenChangeListener} listener.
	 */
	public void updateScrollScreens() {
		if (mOnScreenChangeListener != null) {
			mOnScreenChangeListener.onScreenChange(this);
		}
	}
	
	/**
	 * Remove vacant screen
	 */
	public void removeVacantScreen() {
		final int systemScreenCount = AppSettings.MIN_SCREEN;
		final int screenCount = getChildCount();
		ArrayList<Integer> empties = new ArrayList<Integer>();
		// Starting at MIN_SCREEN means the first screens are never removed, even when empty.
		for (int index = systemScreenCount; index < screenCount; index++) {
			Screen	screen = (Screen)getChildAt(index);
			if (screen.getChildCount() == 0) {
				empties.add(index);
			} else if (empties.size() > 0) {
				// Called only on non-empty screens that come after at least one empty screen.
				screen.requestUpdateChildPosition();
			}
		}
		if (empties.size() > 0) {
			// record current
			int current = currentIndex();
			
			// scroll to the nearest screen
			int scroll = 0;
			for (Integer i: empties) {
				// Counts empties before the current screen, plus the current one if it is empty
				// and last. For example, current 3, empties [1,3] and 4 screens gives scroll 2, so
				// scrollTo(1), where the old screen 2 ends up.
				if (i < current || (i == current && i == (screenCount - 1))) {
					scroll++;
				}
			}
			if (scroll != 0) {
				scrollTo(current - scroll);
			}
			
			// remove screen from the tail because of the child index.
			Collections.reverse(empties);
			for (Integer i: empties) {
				removeViewAt(i);
			}
			
			// The listener is notified only when at least one screen was removed.
			updateScrollScreens();
		}
	}
}
