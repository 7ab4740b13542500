/*
 * Icon container for folders: it overrides updateBackground to apply the resource returned by the
 * inherited getFolderIconBackgroundResource, and otherwise behaves exactly like
 * IconImageContainerView.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.util.AttributeSet;

public class FolderIconImageContainerView extends IconImageContainerView {

	private static final String TAG = "FolderIconImageContainerView";

	public FolderIconImageContainerView(Context context) {
		this(context, null);
	}

	public FolderIconImageContainerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FolderIconImageContainerView(
		Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void updateBackground() {
		setBackgroundResource(getFolderIconBackgroundResource());
	}
}
