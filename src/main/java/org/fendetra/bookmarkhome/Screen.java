/*
 * A home-screen page that lays out bookmark items in a grid whose width is the display's shorter
 * side. onLayout chooses the column and row counts, optionally shrinking the grid when there are
 * few children, and the spacing, which the child-centering methods then use to place each item.
 * isVacant reuses the same counts to tell whether a point lies past the last item; onLongClick
 * uses it to decide whether the add-item context menu appears, and onDragOverSpace uses it to sort
 * a dragged item to the end. snap and scroll act at once if laid out, otherwise they leave a
 * one-shot action that the next onLayout runs.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class Screen extends ItemContainer implements View.OnLongClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    static final String TAG = "Screen";

    private int mMaxCell; // The maximum number of cells per screen
    private int mMaxCellX; // The default number of cells per screen row
    private int mMaxCellY; // The default number of cells per screen column
    private int mWidth; // Shorter side of the display

    private int mCellX; // Actual number of cells per screen row after auto-adjustment
    private int mCellY; // Actual number of cells per screen column after auto-adjustment
    /**
     * Position of the last ACTION_DOWN, kept because onLongClick receives no coordinates and must
     * test them with isVacant.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    private int mItemWidth;
    private int mItemHeight;
    /**
     * Gaps between items and edges, recomputed on every onLayout from the current cell counts.
     */
    private int mWidthSpace;
    private int mHeightSpace;
    private boolean mAutoAdjustOfLines;
    /**
     * One-shot action run at the start of the next onLayout and then cleared; a later snap or
     * scroll overwrites an earlier pending one.
     */
    private Runnable mOnLayout;

    public Screen(Context context) {
        this(context, null);
    }

    public Screen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnLongClickListener(this);
        setFolderEnabled(true);

        Context context = getContext();
        mMaxCell = AppSettings.getMaxCellsPerScreen(context);
        mMaxCellX = AppSettings.getCellX(context);
        mMaxCellY = AppSettings.getCellY(context);

        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Keeps the shorter side so the page width is the same in either orientation, e.g. 800x480
        // gives 480.
        if (width >= height) {
            width = height;
        }
        mWidth = width;

        Resources r = getResources();
        mItemWidth = r.getDimensionPixelSize(R.dimen.item_width);
        mItemHeight = r.getDimensionPixelSize(R.dimen.item_height);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        mAutoAdjustOfLines = AppSettings.getAutoAdjustLines(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mOnLayout != null) {
            mOnLayout.run();
            mOnLayout = null;
        }

        // Shrinks both axes together while the children still fit in the smaller grid and both
        // sides stay above 1. With a 4x4 maximum and 3 children: 3x3=9 fits, then 2x2=4 fits, then
        // 1x1 is refused, leaving 2x2; with 5 children it stops at 3x3.
        if (mAutoAdjustOfLines) {
            int count = getChildCount();
            int x = mMaxCellX;
            int y = mMaxCellY;
            while (true) {
                int prevX = x - 1;
                mCellX = x;
                int prevY = y - 1;
                mCellY = y;

                if (count <= (prevX * prevY) && prevX > 1 && prevY > 1) {
                    x = prevX;
                    y = prevY;
                } else {
                    break;
                }
            }
        } else {
            mCellX = mMaxCellX;
            mCellY = mMaxCellY;
        }

        // Leftover width is split into mCellX+1 equal gaps, one on each outer edge, e.g. (480 -
        // 4*100) / 5 = 16 pixels.
        mWidthSpace = (getWidth() - (mItemWidth * mCellX)) / (mCellX + 1);
        mHeightSpace = (getHeight() - (mItemHeight * mCellY)) / (mCellY + 1);

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // The menu is built only once and not at all until BookmarkHome reports it has loaded.
        if (menu.size() == 0) {
            Context context = getContext();
            if (context instanceof BookmarkHome && !((BookmarkHome)context).isLoaded()) {
                return;
            }

            MenuInflater inflater = new MenuInflater(context);
            inflater.inflate(R.menu.add_item_context, menu);
            menu.setHeaderTitle(R.string.add_title);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = x;
            mLastMotionY = y;
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onLongClick(View v) {
        // Show the context menu only on vacant space
        return !isVacant(mLastMotionX, mLastMotionY);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Relayout happens only when the auto-adjust flag actually changes.
        if (key.equals(AppSettings.PREF_AUTO_ADJUST_OF_LINES)) {
            boolean autoAdjustOfLines = AppSettings.getAutoAdjustLines(getContext());
            if (mAutoAdjustOfLines != autoAdjustOfLines) {
                mAutoAdjustOfLines = autoAdjustOfLines;
                requestLayout();
            }
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // When focus moves into a page that is not the current one, the container is snapped to
        // this page.
        super.requestChildFocus(child, focused);
        if (!isCurrentScreen()) {
            snap();
        }
    }

    public static Screen create(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        return (Screen)li.inflate(R.layout.screen, null);
    }

    protected boolean acceptableWithoutLimit() {
        return true;
    }

    public int getMaxChildCount() {
        return mMaxCell;
    }

    public Integer getScreenNumber() {
        return ((ViewGroup)getParent()).indexOfChild(this);
    }

    protected int getChildLayoutCenterX(View child, int index) {
        // Items fill row by row; with mCellX 4, index 5 is column 1, centered at 100*1 + 16*2 + 50
        // = 182 for the example spacing.
        int x = index % mCellX;
        return mItemWidth * x + mWidthSpace * (x + 1) + mItemWidth / 2;
    }

    protected int getChildLayoutCenterY(View child, int index) {
        // Row also uses mCellX, so index 5 with 4 columns is row 1.
        int y = index / mCellX;
        return mItemHeight * y + mHeightSpace * (y + 1) + mItemHeight / 2;
    }

    public int getIndex() {
        return ((ViewGroup)getParent()).indexOfChild(this);
    }

    public Screen getNextScreen() {
        ViewGroup parent = (ViewGroup)getParent();
        int index = parent.indexOfChild(this);
        // Returns null when this is the last page, since getChildAt is given an index past the
        // end.
        return (Screen)parent.getChildAt(index + 1);
    }

    public void snap() {
        // With layout pending the page has no valid position yet, so the snap waits for onLayout.
        if (!isLayoutRequested()) {
            // Already laid out.
            getScrollView().snapTo(this);
        } else {
            // Layout is pending, so snap to it in onLayout.
            mOnLayout = new Runnable() {
                public void run() { getScrollView().snapTo(Screen.this); }
            };
        }
    }

    public void scroll() {
        // Same deferral as snap, but using the container's scrollTo.
        if (!isLayoutRequested()) {
            // Already laid out.
            getScrollView().scrollTo(this);
        } else {
            // Layout is pending, so scroll to it in onLayout.
            mOnLayout = new Runnable() {
                public void run() { getScrollView().scrollTo(Screen.this); }
            };
        }
    }

    private ScreenContainer getScrollView() {
        return ((BookmarkHome)getContext()).getScreenContainer();
    }

    public boolean isCurrentScreen() {
        return this == getScrollView().getCurrentChild();
    }

    /**
     * A point is vacant when the page is empty, or when the page is below mMaxCell and the point
     * is either below the last item (unless that item is on the bottom grid row) or to its right
     * on its own row (unless it is in the last column). A full page is never vacant. E.g. 4
     * columns, 6 children: the last item is at column 1, row 1.
     */
    private boolean isVacant(float x, float y) {
        boolean isVacant = false;
        int childCount = getChildCount();
        if (childCount == 0) {
            isVacant = true;
        } else if (childCount < mMaxCell) {
            // Find the last item
            int last = childCount - 1;
            View child = getChildAt(last);
            int cx = last % mCellX;
            int cy = last / mCellX;

            if (cy != mCellY - 1 && y > child.getBottom()) {
                isVacant = true;
            } else if (cx != mCellX - 1 && x > child.getRight() &&
                    y > child.getTop()) {
                isVacant = true;
            }
        }
        return isVacant;
    }

    /**
     * On vacant space the target is the last child when v belongs to this page; for an item from
     * elsewhere the index equals the child count, so the view is null and ACTION_SORT is still
     * set. Anywhere else ACTION_NONE is passed with no target.
     */
    public void onDragOverSpace(View v, float x, float y) {
        ItemView dragOverView = null;
        int dragOverAction = ACTION_NONE;

        if (isVacant(x, y)) {
            dragOverView = (ItemView)getChildAt(getChildCount() - (hasChild(v) ? 1 : 0));
            if (v.equals(dragOverView)) {
                // Don't drag over itself.
                dragOverView = null;
            } else {
                dragOverAction = ACTION_SORT;
            }
        }

        setDragOverAction((ItemView)v, dragOverView, dragOverAction);
    }

}
