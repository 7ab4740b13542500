/*
 * Base for one home-screen item: it inflates a subclass layout holding a title and an icon, starts
 * a drag on long click, and draws a blurred shadow behind the title. attach, detach and delete
 * move or remove the view and notify the hosting Context when it implements
 * OnItemViewChangeListener. Focus, press and drag hover all show as icon alpha through
 * stateChanged. The folder content and icon rect helpers give ItemContainer the coordinates it
 * needs for drop animations.
 */
package org.fendetra.bookmarkhome;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.londatiga.android.ActionItem;

import org.fendetra.view.DragLayer;

public abstract class ItemView extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {
    static final String TAG = "ItemView";

    /**
     * Implemented by the Context. added and removed fire from attach and detach; completed fires
     * only from delete, after the row is gone.
     */
    interface OnItemViewChangeListener {
        void onItemViewAdded(View parent, ItemView child);

        void onItemViewChangeCompleted();

        void onItemViewRemoved(View parent, ItemView child);
    }

    /**
     * Row id in Item storage, used by updateTitle, delete and the context menu info.
     */
    private long mItemId;
    /**
     * Read by ItemContainer.onLayout to decide whether a position change is animated.
     */
    private boolean mForceAnimation = false;
    private String mTitle;
    /**
     * Last pressed state seen, so the highlight changes only when pressing starts or stops.
     */
    private boolean mPressed = false;
    private boolean mKeyDown = false;
    private TextView mTitleView;
    private IconView mIconView;
    /**
     * Cached shadow bitmap, cleared by setTitle so the next draw rebuilds it.
     */
    private Bitmap mTitleShadow;
    private Paint mTitleShadowPaint;
    private float mTitleShadowRadius;

    /**
     * Null when the setting hides the menu icon, so showContextMenu has nothing to dismiss.
     */
    public QuickAction quickAction;

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /*
         * Inflate view
         */
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated into this view, so the title and icon lookups below find its children.
        inflater.inflate(getLayoutResource(), this);

        /*
         * Get sub views
         */
        mTitleView = (TextView) findViewById(R.id.titleview);
        mIconView = (IconView) findViewById(R.id.icon);

        /*
         * Set root view layout
         */
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        init();
    }

    public ItemView(Context context) {
        this(context, null);
    }

    private void init() {
        /*
         * Set listeners
         */
        setFocusable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);

        /*
         * Set title shadow
         */
        mTitleShadowRadius = getResources().getDimension(
                R.dimen.title_shadow_radius);
        mTitleShadowPaint = new Paint();
        mTitleShadowPaint.setColor(Color.BLACK);
        mTitleShadowPaint.setMaskFilter(new BlurMaskFilter(mTitleShadowRadius,
                BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mKeyDown = true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        mKeyDown = false;
        return super.onKeyUp(keyCode, event);
    }

    public boolean onLongClick(View v) {
        /*
         * Ignore long clicks raised while a key is held down.
         */
        if (mKeyDown) {
            mKeyDown = false;
            return false;
        }

        /*
         * Get drag layer
         */
        BookmarkHome activity = (BookmarkHome) getContext();
        DragLayer dragLayer = activity.getDragLayer();
        if (dragLayer == null) {
            return false;
        }

        /*
         * Start drag
         */
        showQuickAction();
        dragLayer.startDrag(this);

        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus drives the same icon highlight as pressing and drag hover.
        stateChanged(gainFocus);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        // The highlight stays on while the item is focused, even after pressing stops.
        if (mPressed != pressed) {
            mPressed = pressed;
            stateChanged(pressed || isFocused());
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // A menu that already has entries is left as it is. Otherwise it gets this item's menu
        // resource, with the title as header.
        if (menu.size() == 0) {
            /*
             * Set menu item and text
             */
            MenuInflater inflater = new MenuInflater(getContext());
            inflater.inflate(getContextMenuResource(), menu);
            menu.setHeaderTitle(getTitle());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        /*
         * Draw title background to show title text
         */
        Bitmap titleShadow = getTitleShadowBitmap();
        if (titleShadow != null) {
            TextView titleView = getTitleView();
            // Drawn before the children so the title text lies on top of its shadow.
            canvas.drawBitmap(titleShadow, titleView.getLeft(), titleView
                    .getTop()
                    + mTitleShadowRadius, mTitleShadowPaint);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Position is -1 and id is this item's id, so context menu handlers read the item from
        // AdapterContextMenuInfo.id.
        return new AdapterView.AdapterContextMenuInfo(this, -1, getItemId());
    }

    @Override
    public boolean showContextMenu() {

        /*
         * Hide quick action for context menu
         */
        if (quickAction != null) {
            quickAction.dismiss();
        }
        /*
         * Show context menu
         */
        return super.showContextMenu();
    }

    protected abstract int getLayoutResource();

    protected abstract int getContextMenuResource();

    public long getItemId() {
        return mItemId;
    }

    protected void setItemId(long id) {
        mItemId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        getTitleView().setText(title);
        mTitleShadow = null;
    }

    /**
     * The view changes first, then the title is stored. Returns true only when exactly one row was
     * updated.
     */
    public boolean updateTitle(String title) {
        setTitle(title);
        ContentValues values = new ContentValues();
        values.put("title", title);
        return Item.update(getContext(), getItemId(), values) == 1;
    }

    public void attach(ViewGroup parent) {
        attach(parent, null);
    }

    public void attach(ViewGroup parent, Integer index) {
        // A null index appends the view at the end of the parent.
        if (index == null) {
            parent.addView(this);
        } else {
            parent.addView(this, index);
        }

        OnItemViewChangeListener listener = getChangeListener();
        if (listener != null) {
            listener.onItemViewAdded(parent, this);
        }
    }

    public void detach() {
        // The listener is told even when the view had no parent, and then gets a null parent.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }

        OnItemViewChangeListener listener = getChangeListener();
        if (listener != null) {
            listener.onItemViewRemoved(parent, this);
        }
    }

    public void delete() {
        // Detaches first, so the removed callback fires before the row is deleted and the
        // completed callback follows.
        detach();
        Item.delete(getContext(), getItemId());

        OnItemViewChangeListener listener = getChangeListener();
        if (listener != null) {
            listener.onItemViewChangeCompleted();
        }
    }

    protected OnItemViewChangeListener getChangeListener() {
        Context context = getContext();
        // Returns null unless the Context implements the interface, in which case the callbacks
        // are skipped.
        return context instanceof OnItemViewChangeListener ? (OnItemViewChangeListener) context
                : null;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public IconView getIconView() {
        return mIconView;
    }

    public IconImageContainerView getIconImageContainerView() {
        return mIconView.getIconImageContainerView();
    }

    public IconImageView getIconImageView() {
        return mIconView.getIconImageView();
    }

    public void setIconBitmap(Bitmap bitmap) {
        getIconImageView().setImageBitmap(bitmap);
    }

    /**
     * STATUS_PROCESSING turns the drawing cache off, STATUS_AVAILABLE turns it on; any other value
     * throws.
     */
    public void setStatus(int status) {
        switch (status) {
        case IconView.STATUS_PROCESSING:
            setDrawingCacheEnabled(false);
            break;
        case IconView.STATUS_AVAILABLE:
            setDrawingCacheEnabled(true);
            break;
        default:
            throw new IllegalArgumentException("Unknown status: " + status);
        }
        getIconView().setStatus(status);
    }

    /**
     * Rebuilt only when missing or recycled and the title is not empty. Caching is forced on with
     * a transparent background so the cache holds only text, then both settings are restored. A
     * cache built on a coloured background is destroyed first so that it gets redrawn.
     */
    private Bitmap getTitleShadowBitmap() {
        if ((mTitleShadow == null || mTitleShadow.isRecycled())
                && getTitleView().length() != 0) {
            TextView titleView = getTitleView();

            /*
             * Get text bitmap
             */
            boolean cacheState = titleView.willNotCacheDrawing();
            int cacheColor = titleView.getDrawingCacheBackgroundColor();
            titleView.setWillNotCacheDrawing(false);
            titleView.setDrawingCacheBackgroundColor(0);
            if (cacheColor != 0) {
                titleView.destroyDrawingCache();
            }
            titleView.buildDrawingCache();
            Bitmap cacheBitmap = titleView.getDrawingCache();
            titleView.setWillNotCacheDrawing(cacheState);
            titleView.setDrawingCacheBackgroundColor(cacheColor);

            /*
             * Convert to background title shadow
             */
            if (cacheBitmap != null) {
                // ALPHA_8 keeps only the text coverage, which the black blurred paint turns into
                // the shadow. The copy also keeps the shadow separate from the title view's
                // drawing cache.
                mTitleShadow = cacheBitmap.copy(Bitmap.Config.ALPHA_8, true);
            }
        }
        return mTitleShadow;
    }

    public int getIconHeight() {
        // Before layout the height is 0, so the measured height is used instead.
        int height = getIconView().getHeight();
        if (height == 0) {
            height = getIconView().getMeasuredHeight();
        }
        return height;
    }

    public int getIconLeft() {
        Rect rect = new Rect();
        // Offsetting an empty rect at 0,0 gives the icon image's left edge in this view's
        // coordinates.
        offsetDescendantRectToMyCoords(getIconImageView(), rect);
        return rect.left;
    }

    public void requestAnimation(boolean request) {
        mForceAnimation = request;
    }

    public boolean isAnimationRequested() {
        return mForceAnimation;
    }

    public void getFolderContentLayoutRect(int index, Rect rect) {
        IconImageView imageView = getIconImageView();

        /*
         * Get content rect on image view
         */
        imageView.getFolderContentLayoutRect(index, rect);

        /*
         * Adjust rect to relative rect in this view
         */
        offsetDescendantRectToMyCoords(imageView, rect);
    }

    public void getIconImageDrawingRect(Rect rect) {
        getIconImageContainerView().getDrawingRect(rect);
    }

    public void stateChanged(boolean highlighted) {
        /*
         * Set alpha of image view to show current focus state
         */
        getIconImageView().setAlpha(highlighted ? 127 : 255);
    }

    private void showQuickAction() {
        // With the setting off, no quick action is created, and any earlier one is forgotten.
        if (!AppSettings.getShowOpenMenuIcon(getContext())) {
            quickAction = null;
            return;
        }

        Resources resources = getResources();

        // create action item
        ActionItem menuItem = new ActionItem();

        menuItem.setTitle(resources.getString(R.string.menu));
        menuItem.setIcon(resources.getDrawable(android.R.drawable.ic_dialog_info));

        quickAction = new QuickAction(this);
        quickAction.addActionItem(menuItem);
        quickAction.show();
    }
}
