/*
 * Image view for an icon that also computes where folder previews go inside it. Previews sit in a
 * FOLDER_ROW_COUNT by FOLDER_ROW_COUNT grid of equal squares, with the gaps derived from the icon
 * and preview sizes in dimension resources. Any new drawable is reported to one registered
 * listener, which IconImageContainerView uses to drop its cached bitmaps.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class IconImageView extends ImageView {
	private static final String TAG = "IconImageView";

	public static final int FOLDER_ROW_COUNT = 2;
	/**
	 * Number of preview slots in a folder icon, 4 with two rows.
	 */
	public static final int FOLDER_ITEM_COUNT = FOLDER_ROW_COUNT * FOLDER_ROW_COUNT;

	private int mFolderContentSize;
	private int mFolderContentSpace;
	private int mIconSize;
	private float mScale;
	private OnImageChangeListener mOnImageChangeListener;

	public IconImageView(final Context context) {
		this(context, null);
	}

	public IconImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Scale);
		mScale = a.getFloat(R.styleable.Scale_scale, 1.0f);
		a.recycle();

		Resources res = getResources();
		mIconSize = res.getDimensionPixelSize(R.dimen.icon_size);
		mFolderContentSize = res.getDimensionPixelSize(R.dimen.folder_content_icon_size);
		// Three equal gaps around two previews: a 48 px icon with 18 px previews gives (48 - 36) /
		// 3 = 4 px.
		mFolderContentSpace = (mIconSize - mFolderContentSize * FOLDER_ROW_COUNT) / (FOLDER_ROW_COUNT + 1);
	}

	protected void setScale(final float scale) {
		mScale = scale;

		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			// Width and height are multiplied from the params' current values, and only when
			// layout params are already set.
			lp.width = (int) (lp.width * mScale);
			lp.height = (int) (lp.height * mScale);
		}
	}

	public int getSize() {
		return mIconSize;
	}

	public int getFolderContentSize() {
		return mFolderContentSize;
	}

	public int getFolderContentLayoutLeft(final int index) {
		// Index runs row by row: with 4 px gaps and 18 px previews, index 3 is column 1, row 1, so
		// its rectangle is (26, 26, 44, 44).
		int cellX = index % FOLDER_ROW_COUNT;
		return mFolderContentSpace * (cellX + 1) + mFolderContentSize * cellX;
	}

	public int getFolderContentLayoutTop(final int index) {
		int cellY = index / FOLDER_ROW_COUNT;
		return mFolderContentSpace * (cellY + 1) + mFolderContentSize * cellY;
	}

	public void getFolderContentLayoutRect(final int index, final Rect rect) {
		int left = getFolderContentLayoutLeft(index);
		int top = getFolderContentLayoutTop(index);
		rect.set(left, top, left + mFolderContentSize, top + mFolderContentSize);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		// The listener runs after the new drawable is in place, and is skipped while none is
		// registered.
		super.setImageDrawable(drawable);

		if (mOnImageChangeListener != null) {
			mOnImageChangeListener.onImageChanged();
		}
	}

	public Bitmap getImageBitmap() {
		Drawable imageDrawable = getDrawable();
		if (imageDrawable != null) {
			// The drawable must be a BitmapDrawable; any other kind makes this cast throw
			// ClassCastException.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) imageDrawable;
			return bitmapDrawable.getBitmap();
		}
		return null;
	}

	public void setOnImageChangeListener(final OnImageChangeListener listener) {
		mOnImageChangeListener = listener;
	}

	interface OnImageChangeListener {
		void onImageChanged();
	}
}
