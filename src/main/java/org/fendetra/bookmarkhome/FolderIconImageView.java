/*
 * Folder variant of IconImageView, whose three constructors chain to the three-argument base
 * constructor and add no behaviour of their own.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Renders a folder icon.
 */
public class FolderIconImageView extends IconImageView {

	private static final String TAG = "FolderIconImageView";

	public FolderIconImageView(Context context) {
		this(context, null);
	}

	public FolderIconImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FolderIconImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
