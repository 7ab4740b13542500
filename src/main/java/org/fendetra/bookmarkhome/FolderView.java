/*
 * Shows the bookmarks of one folder as a grid of item views inside a container whose size and
 * spacing come from app settings and dimension resources. setFolderItemView loads the folder's
 * children from the item store and attaches one view per bookmark. onMeasure sets the height from
 * the row count, onLayout derives the cell spacing, and the child-centre methods place children
 * using those cached values. After each drag or reorder, onUpdateItemPosition refreshes the folder
 * icon from the visible children, or deletes the folder once it is empty, and a drag out of the
 * grid closes the enclosing folder window.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FolderView extends ItemContainer {
	static final String TAG = "FolderView";

	private FolderItemView mFolderItemView;

	private Long mItemId;
	/**
	 * Upper bound on children, read from settings; getMaxChildCount reports it and isVacant treats
	 * a grid holding this many as full.
	 */
	public int mMaxCellCount;
	private int mMaxCellX;
	private int mSpaceY;

	private int mItemWidth;
	private int mItemHeight;

	/**
	 * Grid shape and gaps cached by onLayout and read by the child-centre methods and isVacant;
	 * they stay zero until the first layout pass.
	 */
	private int mCellX;
	private int mCellY;
	private int mWidthSpace;
	private int mHeightSpace;

	public FolderView(final Context context) {
		this(context, null);
	}

	public FolderView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		Context context = getContext();
		mMaxCellCount = AppSettings.getMaxCellsPerFolder(context);
		mMaxCellX = AppSettings.getFolderCellX(context);
		mSpaceY = AppSettings.getFolderSpaceY(context);

		Resources res = getResources();
		mItemWidth = res.getDimensionPixelSize(R.dimen.item_width);
		mItemHeight = res.getDimensionPixelSize(R.dimen.item_height);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int childCount = getChildCount();
		int measuredChildWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int measuredChildHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < childCount; i++) {
			View itemView = getChildAt(i);
			itemView.measure(measuredChildWidthSpec, measuredChildHeightSpec);
		}

		// Rows are rounded up, so 5 children with 4 columns give 2 rows and a height of 2 item
		// heights plus 3 gaps; with no children the height is one gap.
		int cellCountY = (int) Math.ceil((float) childCount / mMaxCellX);
		int height = mItemHeight * cellCountY + mSpaceY * (cellCountY + 1);

		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightSpec);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		int childCount = getChildCount();
		mCellX = mMaxCellX;
		mCellY = (int) Math.ceil((float) childCount / mMaxCellX);

		// The leftover width is split into one more gap than there are columns: a 400 px width, 80
		// px items and 4 columns give (400 - 320) / 5 = 16 px gaps.
		mWidthSpace = (getWidth() - mItemWidth * mCellX) / (mCellX + 1);
		mHeightSpace = (getHeight() - mItemHeight * mCellY) / (mCellY + 1);

		super.onLayout(changed, l, t, r, b);
	}

	public FolderItemView getFolderItemView() {
		return mFolderItemView;
	}

	public void setFolderItemView(final FolderItemView folderItemView) {
		// Drops the previous folder's binding and child views so the next folder's items don't mix
		// with them.
		clear();

		mFolderItemView = folderItemView;
		mItemId = folderItemView.getItemId();

		Context context = getContext();
		Cursor itemCursor = Item.findAllByParentId(context, mItemId,
				new String[] { "_id", "type", "title", "uri", "icon" });

		int columnId = itemCursor.getColumnIndexOrThrow("_id");
		int columnType = itemCursor.getColumnIndexOrThrow("type");
		int columnTitle = itemCursor.getColumnIndexOrThrow("title");
		int columnUri = itemCursor.getColumnIndexOrThrow("uri");
		int columnIcon = itemCursor.getColumnIndexOrThrow("icon");

		// Rows of any other type are skipped, so a nested folder never gets a view here.
		while (itemCursor.moveToNext()) {
			// only bookmarks are shown inside a folder
			if (itemCursor.getInt(columnType) == Item.TYPE_BOOKMARK) {
				long id = itemCursor.getLong(columnId);
				byte[] iconBlob = itemCursor.getBlob(columnIcon);
				BookmarkItemView itemView = BookmarkItemView.create(
						context, id,
						itemCursor.getString(columnTitle), itemCursor.getString(columnUri),
						iconBlob
				);
				itemView.attach(this);
			}
		}
		itemCursor.close();
	}

	private void clear() {
		mFolderItemView = null;
		mItemId = null;
		removeAllViews();
	}

	@Override
	public int getMaxChildCount() {
		return mMaxCellCount;
	}

	@Override
	protected int getChildLayoutCenterX(final View child, final int childIndex) {
		// Index 5 with 4 columns is column 1; with 80 px items and 16 px gaps the centre is 80 +
		// 32 + 40 = 152.
		int cellX = childIndex % mCellX;
		return mItemWidth * cellX + mWidthSpace * (cellX + 1) + mItemWidth / 2;
	}

	@Override
	protected int getChildLayoutCenterY(final View child, final int childIndex) {
		int cellY = childIndex / mCellX;
		return mItemHeight * cellY + mHeightSpace * (cellY + 1) + mItemHeight / 2;
	}

	@Override
	public Long getItemId() {
		return mItemId;
	}

	private boolean isVacant(final float x, final float y) {
		int childCount = getChildCount();
		if (childCount == 0) {
			return true;
		} else if (childCount < mMaxCellCount) {

			int lastChildIndex = childCount - 1;
			View lastChild = getChildAt(lastChildIndex);

			int cellX = lastChildIndex % mCellX;
			int cellY = lastChildIndex / mCellX;

			// The pointer counts as empty space when the last child is not in the bottom row and
			// the pointer is below it, or when the last child does not end its row and the pointer
			// is to its right and below its top.
			return (cellY != mCellY - 1 && y > lastChild.getBottom())
				|| (cellX != mCellX - 1 && x > lastChild.getRight() && y > lastChild.getTop());
		} else {
			return false;
		}
	}

	@Override
	public void onDragOut(final View v, final float x, final float y) {
		super.onDragOut(v, x, y);

		if (hasChild(v)) {
			// move the dragged child to the end
			removeView(v);
			addView(v);
		}

		// Saving positions and refreshing the icon happen before the folder window is closed.
		onUpdateItemPosition();

		BookmarkHome activity = (BookmarkHome) getContext();
		FolderWindowView windowView = activity.getFolderWindowView();
		windowView.dismiss();
	}

	@Override
	public void onDragOverSpace(View v, float x, float y) {
		ItemView target = null;
		int action = ACTION_NONE;
		if (isVacant(x, y)) {
			// find empty space
			int index = getChildCount();
			// A dragged view that is already a child counts as one of the children, so the target
			// moves back to the last slot; if that last child is the dragged view, target is
			// cleared and the action stays ACTION_NONE.
			if (hasChild(v)) {
				index--;
			}
			target = (ItemView) getChildAt(index);
			if (v.equals(target)) {
				target = null;
			} else {
				action = ACTION_SORT;
			}
		}
		setDragOverAction((ItemView) v, target, action);
	}

	@Override
	public void updateItemPosition(final boolean force) {
		// With no folder bound there is no parent id, so nothing is passed on to save positions.
		if (mItemId != null) {
			super.updateItemPosition(force);
		}
	}

	@Override
	protected void onUpdateItemPosition() {
		super.onUpdateItemPosition();

		if (mFolderItemView != null) {
			int itemCount = getChildCount();
			// A folder left with no bookmarks deletes its own folder item and unbinds this view.
			if (itemCount == 0) {
				mFolderItemView.delete();
				clear();
			} else {
				List<Long> itemIds = new ArrayList<Long>();
				for (int i = 0; i < itemCount; i++) {
					View child = getChildAt(i);
					// Only visible children are counted, so a hidden child does not appear on the
					// folder icon.
					if (child.getVisibility() == View.VISIBLE) {
						Long id = ((ItemView) child).getItemId();
						itemIds.add(id);
					}
				}
				mFolderItemView.updateIcon(itemIds.toArray(new Long[0]));
			}
		}
	}
}
