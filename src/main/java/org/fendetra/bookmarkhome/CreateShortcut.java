package org.fendetra.bookmarkhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Builds the launcher shortcut of a bookmark.
 */
public class CreateShortcut {

    /**
     * The shortcut views the uri, in the stored open_in component when there is one.
     */
    public static Intent getShortcutIntent(Context context, String title, String uri,
            Bitmap icon, String openIn) {
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // openIn is a flattened ComponentName, as OpenInActivity stores it. With null, the system
        // chooses the viewer.
        if (openIn != null) {
            shortcut.setComponent(ComponentName.unflattenFromString(openIn));
        }

        // The outer intent holds only the shortcut extras; the view intent travels inside it.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        return intent;
    }
}
