package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the QuickAction library's ActionItem, which no package registry serves: one entry
 * of a quick action popup, an icon and a title. Only the members this app calls.
 */
public class ActionItem {
    private Drawable mIcon;
    private String mTitle;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
