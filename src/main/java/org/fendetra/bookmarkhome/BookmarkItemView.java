package org.fendetra.bookmarkhome;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One bookmark tile. It is built from a database row by create, opens its item on click, and can
 * animate toward folder shape or merge with another bookmark into a new folder. toFolder replaces
 * this view in place. It stores a folder row holding both item ids at this view's screen and
 * position, puts the new FolderItemView at this view's index, and detaches both bookmarks.
 */
public class BookmarkItemView extends ItemView {
    static final String TAG = "BookmarkItemView";

    private String mUri;

    public BookmarkItemView(Context context) {
        this(context, null);
    }

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public static BookmarkItemView create(Context context, long id,
            String title, String uri, byte[] iconBytes) {
        BookmarkItemView itemView = new BookmarkItemView(context);
        itemView.setItemId(id);
        itemView.setTitle(title);
        itemView.setUri(uri);
        // With null icon bytes, the view keeps whatever icon its layout already provides.
        if (iconBytes != null) {
            itemView.setIconBitmap(Item.bytesToBitmap(iconBytes));
        }
        return itemView;
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        Item.open(context, this.getItemId());
        // With auto-exit on, the host Activity is finished after the item opens; the cast requires
        // the view's Context to be an Activity.
        if (AppSettings.getAutoExit(context)) {
            ((Activity) context).finish();
        }
    }
    
    @Override
    protected int getLayoutResource() {
        return R.layout.bookmark_item;
    }
    
    @Override
    protected int getContextMenuResource() {
        return R.menu.bookmark_context;
    }

    public void transformToFolder() {
        ((BookmarkIconImageView) getIconImageView()).transformToFolder();
    }

    public void revertFromFolder() {
        ((BookmarkIconImageView) getIconImageView()).revertFromFolder();
    }

    public FolderItemView toFolder(BookmarkItemView bookmarkItemView) {
        Context context = getContext();
        // The parent must be an ItemContainer. Its index of this view becomes the folder's sort
        // order, so the folder is stored where this bookmark was.
        ItemContainer oldItemContainer = (ItemContainer) getParent();
        int screenNumber = oldItemContainer.getScreenNumber();

        int sortOrder = oldItemContainer.indexOfChild(this);

        long folderId = Item.createFolder(context, screenNumber, sortOrder,
                new long[] {this.getItemId(), bookmarkItemView.getItemId()});
        FolderItemView folderItemView = FolderItemView.create(context, 
                folderId, null, null);
        folderItemView.updateIcon();

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // The folder is attached at this view's current index before the two bookmarks are
            // detached, so it takes over that slot.
            folderItemView.attach(parent, parent.indexOfChild(this));
            this.detach();
            bookmarkItemView.detach();
        }

        return folderItemView;
    }
    
    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }
}
