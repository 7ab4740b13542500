/*
 * Icon view that differs from IconView only by returning the folder_icon layout from
 * getLayoutResource; both constructors pass straight to IconView.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This view class renders a layout given by getLayoutResource().
 */
public class FolderIconView extends IconView {

	static final String LOG_TAG = "FolderIconView";

	public FolderIconView(Context context) {
		super(context);
	}

	public FolderIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.folder_icon;
	}
}
