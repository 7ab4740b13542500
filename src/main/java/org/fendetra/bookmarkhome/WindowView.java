/*
 * Contract for a view shown with a panel container, dismissed, and queried.
 */
package org.fendetra.bookmarkhome;

import android.view.View;

public interface WindowView {
	public void show(View panelContainer);
	public void dismiss();
	public boolean isShowing();
}
