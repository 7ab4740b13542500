/*
 * Item view for a folder. A click opens the shared folder window on it, and addItem moves a
 * bookmark view into it, both on screen when this folder is the one open and in storage. Its icon
 * is a composite that createIcon builds from stored child icons, placed by IconImageView's folder
 * layout; updateIcon then shows and saves it. The context must be a BookmarkHome, since onClick
 * and addItem cast it.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FolderItemView extends ItemView {

	static final String TAG = "FolderItemView";

	public FolderItemView(Context context) {
		this(context, null);
	}

	public FolderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static FolderItemView create(
		Context context, long id, String title, byte[] iconBlob) {
		FolderItemView view = new FolderItemView(context);

		view.setItemId(id);
		view.setTitle(title);

		// With no blob, the view keeps whatever icon its layout provides.
		if (iconBlob != null) {
			view.setIconBitmap(Item.bytesToBitmap(iconBlob));
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		((BookmarkHome) getContext()).getFolderWindowView().show(this);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.folder_item;
	}

	@Override
	protected int getContextMenuResource() {
		return R.menu.folder_context;
	}

	public void addItem(BookmarkItemView bookmarkItemView) {
		// The view is detached first because a View can have only one parent, and addView throws
		// otherwise.
		bookmarkItemView.detach();
		FolderView folderView =
			((BookmarkHome) getContext()).getFolderWindowView().getFolderView();

		// if folderView is for my folder, add bookmarkItemView as a child
		Long openedFolderId = folderView.getItemId();
		// The open folder's id is a Long that can be null; the match compares by value.
		if (openedFolderId != null && openedFolderId.longValue() == getItemId()) {
			folderView.addView(bookmarkItemView);
		}

		// move the bookmark into this folder
		int updated = Item.updateBookmarkInFolder(getContext(),
			bookmarkItemView.getItemId(), getItemId());

		// update folder icon
		if (updated == 1) {
			updateIcon();
		}
	}

	public int getContentCount(long excludeId) {
		// Counts this folder's stored children other than the row whose id is excludeId.
		return Item.countByParentId(
			getContext(),
			getItemId(),
			"_id != ?",
			new String[] { String.valueOf(excludeId) });
	}

	public boolean hasSpace(long excludeId) {
		// The comparison is strict, so a folder already at the limit reports no space; for
		// example, with a limit of 9 and 9 other children it returns false.
		return getContentCount(excludeId) < AppSettings.getMaxCellsPerFolder(getContext());
	}

	public void updateIcon() {
		updateIcon(null);
	}

	/**
	 * Passing null composes the icon from the folder's children without an id filter. The bitmap
	 * is both shown and saved to storage.
	 */
	public void updateIcon(Long[] itemIds) {
		Bitmap bitmap = createIcon(itemIds);
		setIconBitmap(bitmap);
		Item.saveIcon(getContext(), getItemId(), bitmap);
	}

	public Bitmap createIcon(Long[] itemIds) {
		List<Bitmap> iconsInFolder = new ArrayList<Bitmap>();

		String whereClause = null;
		String[] whereArgs = null;

		// restrict to the given items, if any
		if (itemIds != null) {
			// Each id gets its own placeholder and a bound argument; for example, ids 3 and 7 give
			// "_id IN (?, ?)" with arguments "3" and "7".
			String[] questionMarks = new String[itemIds.length];
			whereArgs = new String[itemIds.length];
			for (int i = 0; i < itemIds.length; i++) {
				questionMarks[i] = "?";
				whereArgs[i] = String.valueOf(itemIds[i]);
			}
			whereClause = "_id IN (" +
				TextUtils.join(", ", questionMarks) + ")";
		}

		Cursor cursor = Item.findAllByParentId(
			getContext(),
			getItemId(),
			new String[] { "_id", "icon" },
			whereClause, whereArgs,
			null,
			IconImageView.FOLDER_ITEM_COUNT);

		// Throws if the query result has no icon column.
		int iconColumnIndex =
			cursor.getColumnIndexOrThrow("icon");

		while (cursor.moveToNext()) {
			byte[] iconBlob = cursor.getBlob(iconColumnIndex);
			// Rows with no icon are skipped, so the drawn icons fill slots by list position, not
			// by row order.
			if (iconBlob != null) {
				iconsInFolder.add(Item.bytesToBitmap(iconBlob));
			}
		}

		cursor.close();

		IconImageView iconImageView = getIconImageView();

		int folderIconSize = iconImageView.getSize();

		// A new ARGB_8888 bitmap starts fully transparent, so only the child icons appear on it.
		Bitmap folderIconBitmap = Bitmap.createBitmap(
			folderIconSize, folderIconSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(folderIconBitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int size = iconImageView.getFolderContentSize();
		for (int i = 0, count = iconsInFolder.size(); i < count; i++) {
			final int left = iconImageView.getFolderContentLayoutLeft(i);
			final int top = iconImageView.getFolderContentLayoutTop(i);

			Rect destRect = new Rect(left, top, left + size, top + size);
			// A null source rect scales each whole child icon into a size-by-size square at its
			// slot.
			canvas.drawBitmap(iconsInFolder.get(i), null, destRect, paint);
		}

		return folderIconBitmap;
	}
}
