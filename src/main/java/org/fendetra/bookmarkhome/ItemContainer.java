/*
 * Lays out item views at slot centres chosen by subclasses, animates children that move, and acts
 * as a drop target that decides whether a dragged item is reordered here or merged into a folder.
 * onDragOver tracks the child under the pointer and hands it to onDragOverItem or onDragOverSpace.
 * setDragOverAction then posts a SortRunner or FolderRunner after a short delay, so the layout
 * changes only while the pointer rests on one target. onDrop and onDropComplete finish folder
 * merges from mDropTarget and mAction, which clearDragAction resets. After reordering,
 * updateItemPosition saves each child's index, screen and parent id in a background task.
 */
package org.fendetra.bookmarkhome;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

import org.fendetra.view.DragLayer;

public abstract class ItemContainer extends ViewGroup implements DragLayer.DropTarget {
    static final String TAG = "ItemContainer";

    /*
     * The number of milliseconds between successive child animations.
     */
    protected static final int ANIMATION_DELAY = 40;

    /*
     * The number of milliseconds for the animation duration
     */
    protected static final int ANIMATION_DURATION = 200;

    /*
     * The number of milliseconds before the drag over action runs.
     */
    protected static final int DRAG_OVER_DELAY = 150;

    /**
     * Values held in mAction: NONE leaves the layout alone, SORT moves the dragged item into the
     * hovered item's slot, and FOLDER merges it into the hovered item.
     */
    protected static final int ACTION_NONE = -1;
    protected static final int ACTION_SORT = 0;
    protected static final int ACTION_FOLDER = 1;

    /**
     * Set when child order changed and must be saved; cleared by UpdateItemPositionTask when it
     * reads the order.
     */
    private boolean mForceUpdateChildPosition = false;
    /**
     * Item under the pointer. onDrop may replace it with the open folder's item, and
     * onDropComplete uses it as the merge target.
     */
    private ItemView mDropTarget = null;
    /**
     * Item the current mAction applies to. setDragOverAction compares against it so that repeating
     * the same action on the same item does not restart the delay.
     */
    private ItemView mActionTarget = null;
    /**
     * Pending SortRunner or FolderRunner. It is removed when the action changes, when the drag
     * leaves and when the drop happens.
     */
    private Runnable mDragOverRunner = null;
    private int mAction = ACTION_NONE;
    /**
     * While false, onDragOverItem never chooses ACTION_FOLDER, so items can only be sorted.
     */
    private boolean mIsFolderEnabled = false;

    public ItemContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        /*
         * Turn off cache draw so cache of child view is not used.
         */
        setAlwaysDrawnWithCacheEnabled(false);
    }

    public ItemContainer(Context context) {
        this(context, null);
    }

    public ItemContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children past getMaxChildCount are set to GONE. Children within the limit that were GONE
        // become VISIBLE again, so an item pushed past the limit by a sort reappears when it moves
        // back. INVISIBLE children keep that state and are still laid out.
        int childCount = getChildCount();
        int maxChildCount = getMaxChildCount();
        int numAnimations = 0;

        for (int i = 0; i < childCount; i++) {
            ItemView child = (ItemView) getChildAt(i);
            int visibility = child.getVisibility();

            if (i < maxChildCount) {
                if (visibility == View.GONE) {
                    visibility = View.VISIBLE;
                }
            } else {
                visibility = View.GONE;
            }
            child.setVisibility(visibility);

            if (visibility == View.GONE) {
                continue;
            }

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Each child is centred on the slot centre that the subclass gives for its index,
            // using its measured size.
            int cleft = getChildLayoutCenterX(child, i) - width / 2;
            int ctop = getChildLayoutCenterY(child, i) - height / 2;

            // The animation runs from the old position back to the new one. For example, a child
            // moving from left 100 to left 40 gets dx = 60 and starts 60 px right of its new
            // place. Only children that move count towards the stagger, so the third moving child
            // starts 80 ms late.
            if (child.isAnimationRequested() && visibility == View.VISIBLE) {
                /*
                 * Calculate delta
                 */
                float dx = child.getLeft() - cleft;
                float dy = child.getTop() - ctop;
                if (dx != 0 || dy != 0) {
                    /*
                     * Set child animation
                     */
                    int offset = numAnimations++ * ANIMATION_DELAY;
                    setChildLayoutAnimation(child, dx, dy, offset);
                }
            }

            /*
             * Layout child
             */
            child.layout(cleft, ctop, cleft + width, ctop + height);

            // Set only after a first layout, so a newly added view, whose flag starts false,
            // appears in place and later moves are animated.
            child.requestAnimation(true);
        }
    }

    public void onDragOver(View dragView, float x, float y) {
        /*
         * Check if stop over item view
         */
        View view = getChildAt((int) x, (int) y);
        // Leaving the previous item clears its highlight and reverts any folder preview before the
        // new target is stored.
        if (mDropTarget != null && mDropTarget != view) {
            /*
             * Exit from item view
             */
            onDragOutItem(dragView, mDropTarget, x, y);
        }

        // Hovering over the dragged item itself cancels any pending action.
        if (view == dragView) {
            clearDragAction();
        } else {
            // Assumes every child is an ItemView; over empty space this stores null.
            mDropTarget = (ItemView) view;

            if (view == null) {
                /*
                 * Drag over space
                 */
                onDragOverSpace(dragView, x, y);
            } else {
                /*
                 * Drag over item
                 */
                onDragOverItem(dragView, mDropTarget, x, y);
            }
        }
    }

    public void onDragOut(View dragView, float x, float y) {
        clearDragAction();
    }

    public void onDrop(View dragView, float x, float y) {
        // Cancels the pending runner so no sort or folder preview fires after the drop.
        removeCallbacks(mDragOverRunner);

        switch (mAction) {
        case ACTION_NONE:
        case ACTION_SORT:
            // An item dragged out of a FolderView whose window has closed is turned into a folder
            // drop back onto that folder's item.
            if (dragView.getParent() instanceof FolderView) {
                /*
                 * Is dragging from folder view
                 */
                FolderWindowView folderWindowView = ((BookmarkHome) getContext())
                        .getFolderWindowView();
                if (!folderWindowView.isShowing()) {
                    mAction = ACTION_FOLDER;
                    mDropTarget = folderWindowView.getFolderView()
                            .getFolderItemView();
                }
            }
            break;
        case ACTION_FOLDER: {
            // A folder that has no room for this item id turns the drop into no action, so
            // onDropComplete changes nothing.
            if (mDropTarget instanceof FolderItemView) {
                if (!((FolderItemView) mDropTarget)
                        .hasSpace(((ItemView) dragView).getItemId())) {
                    mAction = ACTION_NONE;
                }
            }
        }
            break;
        }

        /*
         * Remove drag over state from drop item view
         */
        if (mDropTarget != null) {
            mDropTarget.stateChanged(false);
        }
    }

    public void onDropComplete(View dragView, float x, float y) {
        // Only a BookmarkItemView is merged. Dropped on a bookmark, the two form a folder through
        // toFolder; dropped on a folder item, it is added to it. Drag state is cleared in every
        // case.
        if (mAction == ACTION_FOLDER && mDropTarget != null
                && dragView instanceof BookmarkItemView) {
            if (mDropTarget instanceof BookmarkItemView) {
                /*
                 * Drop on bookmark item
                 */
                ((BookmarkItemView) mDropTarget)
                        .toFolder((BookmarkItemView) dragView);
            } else if (mDropTarget instanceof FolderItemView) {
                /*
                 * Drop on folder item
                 */
                ((FolderItemView) mDropTarget)
                        .addItem((BookmarkItemView) dragView);
            }
        }

        clearDragAction();
    }

    /**
     * Returns null for sort or no action. For a folder action it returns the rect, in drag layer
     * coordinates, that the dragged view should shrink into.
     */
    public Rect getDropRect(DragLayer dragLayer, View dragView, float x, float y) {
        Rect rect = null;

        switch (mAction) {
        case ACTION_NONE:
        case ACTION_SORT:
            break;
        case ACTION_FOLDER: {
            ItemView dropTarget = mDropTarget;
            if (dropTarget != null) {
                rect = new Rect();
                if (dropTarget instanceof FolderItemView) {
                    // num is the content count the folder reports for this item id. Below
                    // FOLDER_ITEM_COUNT the item lands in slot num; otherwise it collapses to a
                    // zero-size rect at the icon centre.
                    int num = ((FolderItemView) dropTarget)
                            .getContentCount(((ItemView) dragView).getItemId());
                    if (num < IconImageView.FOLDER_ITEM_COUNT) {
                        dropTarget.getFolderContentLayoutRect(num, rect);
                    } else {
                        dropTarget.getIconImageDrawingRect(rect);
                        int centerX = rect.centerX();
                        int centerY = rect.centerY();
                        rect.set(centerX, centerY, centerX, centerY);
                    }
                } else if (dropTarget instanceof BookmarkItemView) {
                    // A bookmark target receives the dragged item in folder slot 1.
                    dropTarget.getFolderContentLayoutRect(1, rect);
                }
                dragLayer.offsetDescendantRectToMyCoords(dropTarget, rect);

                Rect srcImgRect = new Rect();
                dropTarget.getIconImageDrawingRect(srcImgRect);

                // Scales the slot from icon-image size to whole-view size, because the dragged
                // view is the whole item. For example, a 100x120 view with a 50x50 icon gives
                // scales 2 and 2.4, so a 20x20 slot becomes 40x48. Its left edge moves back by 10
                // to stay centred horizontally, while its top is kept.
                float viewScaleX = (float) dropTarget.getWidth()
                        / srcImgRect.width();
                float viewScaleY = (float) dropTarget.getHeight()
                        / srcImgRect.height();

                int srcImgWidth = (int) (rect.width() * viewScaleX);
                int srcImgHeight = (int) (rect.height() * viewScaleY);

                int left = rect.left - (srcImgWidth - rect.width()) / 2;
                rect.set(left, rect.top, left + srcImgWidth, rect.top
                        + srcImgHeight);
            }
        }
            break;
        default:
            throw new RuntimeException("Unknown action: " + mAction);
        }

        return rect;
    }

    public void setDragOverAction(ItemView dragView, ItemView dropView,
            int action) {
        // Repeated drag-over events with the same action and target do nothing, so the delay is
        // not restarted. NONE only reverts a folder preview. SORT reverts it and schedules a
        // reorder. FOLDER schedules the preview. Each runner runs DRAG_OVER_DELAY ms later.
        if (action != mAction || dropView != mActionTarget) {
            mActionTarget = dropView;
            mAction = action;

            removeCallbacks(mDragOverRunner);
            switch (action) {
            case ACTION_NONE:
                unreadyFolder(dragView, dropView);
                return;
            case ACTION_SORT:
                unreadyFolder(dragView, dropView);
                mDragOverRunner = new SortRunner(dragView, dropView);
                break;
            case ACTION_FOLDER:
                mDragOverRunner = new FolderRunner(dragView, dropView);
                break;
            default:
                throw new RuntimeException("Unknown action: " + action);
            }
            postDelayed(mDragOverRunner, DRAG_OVER_DELAY);
        }

    }

    /**
     * Resets drag state without calling stateChanged or unreadyFolder on the old target; callers
     * that need those do them first.
     */
    public void clearDragAction() {
        mDropTarget = null;
        mActionTarget = null;
        mAction = ACTION_NONE;
        removeCallbacks(mDragOverRunner);
    }

    /**
     * Returns the first non-GONE child whose hit rect, in this container's coordinates, contains
     * the point, or null over empty space.
     */
    public View getChildAt(int x, int y) {
        View layout = null;
        Rect hitRect = new Rect();
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            child.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                layout = child;
                break;
            }
        }
        return layout;
    }

    protected abstract void onDragOverSpace(View dragView, float x, float y);

    /**
     * Called when mDropTarget is not null.
     *
     * @param dragView
     * @param dropTarget
     * @param x
     * @param y
     */
    protected void onDragOverItem(View dragView, ItemView dropTarget,
            float x, float y) {
        /*
         * Check folder action
         */
        int action = ACTION_NONE;
        // The folder zone is the central half of the item on each axis. A 100x120 hit rect is
        // inset by 25 and 30, leaving a 50x60 box.
        if (mIsFolderEnabled && dragView instanceof BookmarkItemView) {
            Rect rect = new Rect();
            dropTarget.getHitRect(rect);
            rect.inset(rect.width() / 4, rect.height() / 4);
            if (rect.contains((int) x, (int) y)) {
                action = ACTION_FOLDER;
            }
        }

        /*
         * Check sort action
         */
        if (action == ACTION_NONE) {
            // Outside that box the item is sorted if the container has no limit, already holds the
            // dragged item, or has a free slot; otherwise the action stays NONE.
            if (acceptableWithoutLimit() || hasChild(dragView) || hasSpace()) {
                action = ACTION_SORT;
            }
        }

        setDragOverAction((ItemView) dragView, dropTarget, action);
    }

    /**
     * Called when stop over item view.
     *
     * @param dragView
     * @param dropView
     * @param x
     * @param y
     */
    protected void onDragOutItem(View dragView, ItemView dropView, float x,
            float y) {
        dropView.stateChanged(false);
        unreadyFolder((ItemView) dragView, dropView);
    }

    protected void readyFolder(ItemView dragView, ItemView dropView) {
        // A bookmark target takes on a folder look, while a folder target is only highlighted.
        if (dropView instanceof BookmarkItemView) {
            /*
             * Drag over bookmark item
             */
            ((BookmarkItemView) dropView).transformToFolder();
        } else {
            /*
             * Drag over folder item
             */
            dropView.stateChanged(true);
        }
    }

    protected void unreadyFolder(ItemView dragView, ItemView dropView) {
        // Only a bookmark's preview is reverted here; a folder's highlight is removed through
        // stateChanged(false) elsewhere.
        if (dropView instanceof BookmarkItemView) {
            /*
             * Drag out bookmark item
             */
            ((BookmarkItemView) dropView).revertFromFolder();
        }
    }

    /**
     * Deferred reorder run by setDragOverAction after DRAG_OVER_DELAY.
     */
    private class SortRunner implements Runnable {
        private View mDragView;
        private View mDropView;

        public SortRunner(View dragView, View dropView) {
            mDragView = dragView;
            mDropView = dropView;
        }

        public void run() {
            sortItems(mDragView, mDropView);
        }
    }

    /**
     * Deferred folder preview run by setDragOverAction after DRAG_OVER_DELAY.
     */
    private class FolderRunner implements Runnable {
        private ItemView mDragView;
        private ItemView mDropView;

        public FolderRunner(ItemView dragView, ItemView dropView) {
            mDragView = dragView;
            mDropView = dropView;
        }

        public void run() {
            readyFolder(mDragView, mDropView);
        }

    }

    protected void sortItems(View dragView, View dropView) {
        // dropIndex is read before the removal. With children A B C D, dragging A over C gives
        // index 2 and B C A D, while dragging D over B gives index 1 and A D B C. With a null
        // dropView the dragged view is appended.
        int dropIndex = indexOfChild(dropView);

        if (hasChild(dragView)) {
            /*
             * Drag and drop in the same container
             */
            removeView(dragView);
        } else {
            /*
             * Drag and drop to different container
             */
            ItemContainer dragParent = (ItemContainer) dragView.getParent();
            // Assumes the dragged view's parent is another ItemContainer.
            if (dragParent != null) {
                dragParent.removeView(dragView);
            }
        }

        if (dropView == null) {
            addView(dragView);
        } else {
            addView(dragView, dropIndex);
        }
    }

    /**
     * Returns false here, so onDragOverItem sorts into this container only when the drag started
     * here or hasSpace is true.
     */
    protected boolean acceptableWithoutLimit() {
        /*
         * Override this method if this view has no drop items limit.
         */
        return false;
    }

    public boolean hasSpace() {
        return getChildCount() < getMaxChildCount();
    }

    public void setFolderEnabled(boolean enabled) {
        mIsFolderEnabled = enabled;
    }

    protected void setChildLayoutAnimation(View child, float dx, float dy,
            int offset) {
        /*
         * Set animation to child
         */
        Animation animation = new TranslateAnimation(dx, 0, dy, 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setStartOffset(offset);
        child.setAnimation(animation);
    }

    protected abstract int getChildLayoutCenterX(View childView, int index);

    protected abstract int getChildLayoutCenterY(View childView, int index);

    public boolean hasChild(View view) {
        return this == view.getParent();
    }

    public void requestUpdateChildPosition() {
        mForceUpdateChildPosition = true;
    }

    public boolean isUpdateChildPositionRequested() {
        return mForceUpdateChildPosition;
    }

    public void updateItemPosition() {
        updateItemPosition(false);
    }

    /**
     * Starts a save task only when one was requested; force requests one first.
     */
    public void updateItemPosition(boolean force) {
        if (force) {
            requestUpdateChildPosition();
        }

        if (isUpdateChildPositionRequested()) {
            new UpdateItemPositionTask().execute();
        }
    }

    /**
     * Null here, which UpdateItemPositionTask writes as a null parent_id.
     */
    public Long getItemId() {
        return null;
    }

    /**
     * Null here, which UpdateItemPositionTask writes as a null screen.
     */
    public Integer getScreenNumber() {
        return null;
    }

    /**
     * The slot limit used by onLayout to hide extra children and by hasSpace.
     */
    public abstract int getMaxChildCount();

    /**
     * onPreExecute takes one row per child, doInBackground writes the rows with Item.bulkUpdate,
     * and onPostExecute calls onUpdateItemPosition on the UI thread.
     */
    protected class UpdateItemPositionTask extends AsyncTask<Void, Void, Void> {

        private final List<ContentValues> mValues = new ArrayList<ContentValues>();

        /**
         * Reads the order on the UI thread, where drags change the children; the background only
         * writes it, so each task saves the order of its own request.
         */
        @Override
        protected void onPreExecute() {
            // Clears the request as it takes the snapshot, so a later requestUpdateChildPosition
            // needs a new task. A task that finds the request already taken collects no rows.
            synchronized (ItemContainer.this) {
                if (!isUpdateChildPositionRequested()) {
                    return;
                } else {
                    mForceUpdateChildPosition = false;
                }
            }

            Integer screen = getScreenNumber();
            Long parentId = getItemId();
            // sort_order is the child index, counting GONE children too.
            for (int i = 0, c = getChildCount(); i < c; i++) {
                ItemView item = (ItemView) getChildAt(i);

                ContentValues value = new ContentValues();

                /*
                 * Add update values
                 */
                value.put("_id", item.getItemId());
                value.put("sort_order", i);
                if (screen == null) {
                    value.putNull("screen");
                } else {
                    value.put("screen", screen);
                }
                if (parentId == null) {
                    value.putNull("parent_id");
                } else {
                    value.put("parent_id", parentId);
                }
                mValues.add(value);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Item.bulkUpdate(getContext(),
                    mValues.toArray(new ContentValues[] {}));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onUpdateItemPosition();
        }
    }

    /**
     * Hook called on the UI thread after each position save; it does nothing here.
     */
    protected void onUpdateItemPosition() {
    }
}
