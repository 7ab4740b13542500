/*
 * Builds a dropdown popup for an anchor view. The constructor inflates the popup layout as the row
 * container, each addActionItem inflates one row into it, and show displays the popup below the
 * anchor. Every row, whatever its action, opens the anchor's context menu, and dismiss closes the
 * popup.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.londatiga.android.ActionItem;

/**
 * Popup anchored at a view that lists its action items; tapping one opens the anchor's context
 * menu.
 */
public class QuickAction {
    static final String TAG = "QuickAction";

    private final View mAnchor;
    /**
     * The root of the popup layout. Action rows are appended to it in the order they are added.
     */
    private final ViewGroup mTracks;
    private final PopupWindow mWindow;

    public QuickAction(View anchor) {
        mAnchor = anchor;
        mTracks = (ViewGroup) LayoutInflater.from(anchor.getContext())
                .inflate(R.layout.popup, null);
        mWindow = new PopupWindow(mTracks, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets a touch outside the popup close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        Context context = mAnchor.getContext();
        // Inflated with the row container as parent so it gets its layout params, but not attached
        // until addView below.
        View item = LayoutInflater.from(context).inflate(R.layout.action_item, mTracks, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
        ((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnchor.showContextMenu();
            }
        });
        mTracks.addView(item);
    }

    public void show() {
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
