/*
 * Base frame around an IconImageView that holds a display scale and two cached bitmaps. The scale
 * is read from the Scale styleable attribute and chooses the folder background; setScale passes it
 * to the inner icon and asks the subclass to redraw its background. getImageBitmapWithBackground
 * captures this view as a bitmap, and a reflection bitmap is stored for callers. Both caches are
 * dropped whenever the inner icon's image changes.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public abstract class IconImageContainerView extends FrameLayout {
	private static final String TAG = "IconImageContainerView";
	private IconImageView mIconImageView;
	private float mScale;
	private Bitmap mImageBitmapWithBackground;
	private Bitmap mReflection;
	private Animation mReflectionAnimation;

	public IconImageContainerView(final Context context) {
		this(context, null);
	}

	public IconImageContainerView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconImageContainerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Scale);
		// The scale defaults to 1.0 when missing.
		mScale = a.getFloat(R.styleable.Scale_scale, 1.0f);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		mIconImageView = (IconImageView) findViewById(R.id.iconimage);

		if (mIconImageView != null) {
			// Any new image makes both cached bitmaps stale, so they are cleared and rebuilt on
			// the next request.
			mIconImageView.setOnImageChangeListener(new IconImageView.OnImageChangeListener() {
				@Override
				public void onImageChanged() {
					// clear cached bitmaps
					mReflection = null;
					mImageBitmapWithBackground = null;
				}
			});
		}
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(final float scale) {
		// Setting the same scale again does nothing, so the background is not redrawn needlessly.
		if (mScale != scale) {
			mScale = scale;

			updateBackground();

			if (mIconImageView != null) {
				mIconImageView.setScale(scale);
			}
		}
	}

	protected IconImageView getIconImageView() {
		return mIconImageView;
	}

	protected int getFolderIconBackgroundResource() {
		// Only an exact scale of 1.0 uses the full background; every other scale uses the small
		// one.
		if (mScale == 1.0f) {
			return R.drawable.folder_icon_background;
		} else {
			return R.drawable.folder_icon_background_small;
		}
	}

	public Bitmap getImageBitmapWithBackground() {
		// The capture is rebuilt only when nothing is cached or the cached bitmap has been
		// recycled.
		if (mImageBitmapWithBackground == null || mImageBitmapWithBackground.isRecycled()) {
			clearFocus();

			// enable drawing cache to get view as bitmap background
			boolean oldValue = willNotCacheDrawing();
			int oldColor = getDrawingCacheBackgroundColor();

			setWillNotCacheDrawing(false);
			setDrawingCacheBackgroundColor(0);
			// A cache drawn over a non-transparent colour is destroyed first, so the rebuilt one
			// has a transparent background.
			if (oldColor != 0) {
				destroyDrawingCache();
			}
			// build cache
			buildDrawingCache();
			mImageBitmapWithBackground = getDrawingCache();
			if (mImageBitmapWithBackground != null) {
				// The drawing cache belongs to the view and can be rebuilt or freed later, so an
				// independent mutable ARGB_8888 copy is kept instead.
				mImageBitmapWithBackground = mImageBitmapWithBackground.copy(Bitmap.Config.ARGB_8888, true);
			}

			// restore previous settings
			setWillNotCacheDrawing(oldValue);
			setDrawingCacheBackgroundColor(oldColor);
		}
		return mImageBitmapWithBackground;
	}

	public void setReflectionCache(final Bitmap bitmap) {
		mReflection = bitmap;
	}

	public Bitmap getReflectionCache() {
		return mReflection;
	}

	public void setReflectionAnimation(final Animation a) {
		mReflectionAnimation = a;
	}

	public Animation getReflectionAnimation() {
		return mReflectionAnimation;
	}

	protected abstract void updateBackground();
}
