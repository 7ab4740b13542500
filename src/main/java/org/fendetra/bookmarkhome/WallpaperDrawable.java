/*
 * Wraps a wallpaper so it is scaled to the window height below the status bar and slid
 * horizontally with a scroller. The constructor fixes the drawn size and top once from the
 * display. setBounds ignores its arguments, and updateBounds derives the left edge from the
 * WallpaperScroller's scroll fraction, so updateBounds must be called again whenever the scroll
 * changes.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

class WallpaperDrawable extends Drawable {
	
	private static final String TAG = "WallpaperDrawable";
	
	private final Drawable mWallpaper;
	
	private final int mWallpaperWidth;
	private final int mWallpaperHeight;
	private final int mWindowWidth;
	private final int mWindowHeight;
	private final int mWidth;
	private final int mHeight;
	private final int mTop;
	
	/**
	 * Optional; while null, the wallpaper stays centred.
	 */
	private WallpaperScroller mScroller;
	
	public interface WallpaperScroller {
		int getScrollX();
		int getScrollableWidth();
	}
	
	public WallpaperDrawable(Context context, Drawable wallpaper) {
		mWallpaper = wallpaper;
		mWallpaperWidth = wallpaper.getIntrinsicWidth();
		mWallpaperHeight = wallpaper.getIntrinsicHeight();
		
		WindowManager wm =
			(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int statusbarHeight =
			context.getResources().getDimensionPixelSize(R.dimen.statusbar_height);
		mWindowWidth = display.getWidth();
		mWindowHeight = display.getHeight() - statusbarHeight;
		
		// For example, with a window 1000 tall, a wallpaper 1200 tall is drawn 1000 tall just
		// under the status bar. One 800 tall keeps its height and sits 100 lower, centred.
		if (mWindowHeight < mWallpaperHeight) {
			// invisible area
			mHeight = mWindowHeight;
			mTop = statusbarHeight;
		} else {
			// black margins
			mHeight = mWallpaperHeight;
			mTop = ((mWindowHeight - mWallpaperHeight) / 2) + statusbarHeight;
		}
		// Width is scaled by the same ratio and truncated. For example, 1600x1200 drawn 1000 tall
		// gives 1333.
		mWidth = (mWallpaperWidth  * mHeight) / mWallpaperHeight;
	}
	
	public void setScroller(WallpaperScroller scroller) {
		mScroller = scroller;
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// ignore arguments
		updateBounds();
	}
	
	public void updateBounds() {
		float scroll = 0.5f;
		// Scrolls only when wider than the window; otherwise scroll 0.5 gives left = (window -
		// width) / 2, a centred image with side margins.
		if (mScroller != null && mWidth > mWindowWidth) {
			int scrollX = mScroller.getScrollX();
			int scrollableWidth = mScroller.getScrollableWidth();
			scroll = (float)scrollX / scrollableWidth;
		}
		// For example, window 480, width 960 and scroll 0.25 give left -120. Scroll 0 aligns the
		// left edges, and scroll 1 gives -480, aligning the right edges.
		int left = (int)((mWindowWidth - mWidth) * scroll);
		int top = mTop;
		int right = left + mWidth;    
		int bottom = top + mHeight;
		mWallpaper.setBounds(left, top, right, bottom);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Opaque black first, so any margins left by the wallpaper bounds show black.
		canvas.drawColor(0xff000000);
		mWallpaper.draw(canvas);
	}
	
	@Override
	public void setAlpha(int alpha) {
		mWallpaper.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		mWallpaper.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity() {
		return mWallpaper.getOpacity();
	}
}
