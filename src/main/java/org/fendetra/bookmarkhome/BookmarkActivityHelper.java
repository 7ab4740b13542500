/*
 * Gives an Activity shared menu handling for bookmark items. The options menu opens Preferences,
 * and the item context menu is built and handled from the database row behind the clicked adapter
 * entry. createContextMenu picks a bookmark or folder menu by the row's type.
 * onContextItemSelected then reads the needed columns by the adapter id and starts editing,
 * opening-in, shortcut creation, sharing or a confirmed delete. The constructor's Context must be
 * an Activity, because menus and activity starts go through a cast. An ActionListener must be set
 * before a delete is confirmed, because the dialog calls it without a null check.
 */
package org.fendetra.bookmarkhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class BookmarkActivityHelper {
    private static final String TAG = "BookmarkActivityHelper";
    
    /**
     * Request code for EditItem; its result comes back to the host Activity's onActivityResult,
     * not to this class.
     */
    public static final int REQUEST_EDIT_ITEM = 101;

    private Context mContext;
    private ActionListener mActionListener;

    public BookmarkActivityHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns false for any item it doesn't know, so the caller can pass the selection on.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.preferences:
            Intent intent = new Intent(mContext, Preferences.class);
            getActivity().startActivity(intent);
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    public ContextMenu createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A menu for a view that isn't an adapter view comes back unchanged.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

            final Cursor c = Item.find(mContext, info.id, new String[] {
                    "_id",
                    "type",
                    "title",
            });
            String title = c.getString(c.getColumnIndex("title"));
            int itemType = c.getInt(c.getColumnIndex("type"));
            c.close();
            
            // A row of any type other than bookmark or folder gets no menu items; the untouched
            // menu is returned early.
            int menuId = 0;
            switch (itemType) {
            case Item.TYPE_BOOKMARK:
                menuId = R.menu.bookmark_context;
                break;
            case Item.TYPE_FOLDER:
                menuId = R.menu.folder_context;
                break;
            default:
                return menu;
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(menuId, menu);
            menu.setHeaderTitle(title);
        }

        return menu;
    }

    /**
     * The cast assumes the menu came from an adapter view; info.id is the row id used for every
     * lookup below.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.edit_item:
            Intent intent = new Intent(mContext, EditItem.class);
            intent.putExtra("_id", info.id);
            getActivity().startActivityForResult(intent, REQUEST_EDIT_ITEM);
            break;
        case R.id.open_in:
            intent = new Intent(mContext, OpenInActivity.class);
            intent.putExtra("_id", info.id);
            getActivity().startActivity(intent);
            break;
        case R.id.add_shortcut:
            Cursor c = Item.find(mContext, info.id, new String[] {
                "title",
                "uri",
                "open_in",
                "icon",
            });

            String title = c.getString(c.getColumnIndex("title"));
            String uri = c.getString(c.getColumnIndex("uri"));
            String openIn = c.getString(c.getColumnIndex("open_in"));
            byte[] iconBytes = c.getBlob(c.getColumnIndex("icon"));
            c.close();

            // The stored icon bytes are rendered through an offscreen BookmarkIconView, so the
            // shortcut icon gets the same framing as the home screen icon.
            Bitmap icon = BookmarkIconView.createBitmap(mContext,
                Item.bytesToBitmap(iconBytes));

            Intent shortcutIntent = CreateShortcut.getShortcutIntent(mContext,
                title, uri, icon, openIn);
            // The shortcut is sent as a broadcast with the launcher's install-shortcut action. The
            // toast shows whether or not any receiver handles it.
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            mContext.sendBroadcast(shortcutIntent);

            Toast.makeText(mContext, R.string.shortcut_created,
                Toast.LENGTH_LONG).show();
            break;
        case R.id.share_link:
            c = Item.find(mContext, info.id, new String[] {
                "title",
                "uri",
            });

            title = c.getString(c.getColumnIndex("title"));
            uri = c.getString(c.getColumnIndex("uri"));
            c.close();

            // Shares the URI as plain text with the title as subject, always through a chooser
            // titled with share_title.
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.setType("text/plain");
            String shareTitle = mContext.getResources().
                getString(R.string.share_title);
            mContext.startActivity(Intent.createChooser(intent, shareTitle));
            break;
        case R.id.delete_item:
            c = Item.find(mContext, info.id, new String[] {
                    "_id",
                    "type",
                    "title",
            });
            int type = c.getInt(c.getColumnIndex("type"));
            title = c.getString(c.getColumnIndex("title"));
            c.close();
            
            // Any type but a bookmark is a folder.
            int titleId = (type == Item.TYPE_BOOKMARK) ?
                R.string.delete_bookmark_title : R.string.delete_folder_title;
            
            Resources r = mContext.getResources();
            // A null title is replaced by an empty string, so the formatted message never contains
            // a literal "null".
            String message = r.getString(R.string.delete_message,
                (title == null) ? "" : title); 
            
            new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(r.getString(titleId))
                .setPositiveButton(r.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the row first and then passes the id to the listener, so it
                            // can drop the matching view.
                            Item.delete(mContext, info.id);
                            mActionListener.onDeleteItem(info.id);
                        }
                })
                .setNegativeButton(r.getString(R.string.cancel), null)
                .show();
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    interface ActionListener {
        void onDeleteItem(long id);
    }

    public void setActionListener(ActionListener l) {
        mActionListener = l;
    }
    
    /**
     * The cast throws ClassCastException if the helper was built with a Context that isn't an
     * Activity.
     */
    private Activity getActivity() {
        return (Activity) mContext;
    }

}
