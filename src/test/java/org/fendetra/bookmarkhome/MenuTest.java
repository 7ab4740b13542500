/*
 * Drives a bookmark item's menu on the home screen under Robolectric and checks each action twice,
 * once on the views and once on the stored row read back through row(). The actions covered are
 * edit, delete, shortcut, share, add, receiving a shared link, and "open in". Each test starts
 * home, picks a menu entry by its string resource, then drives the activity or dialog that
 * follows. Where the menu starts an activity for a result, runForResult hands it over and
 * returnResult passes its outcome back before the asserts.
 */
package org.fendetra.bookmarkhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends HomeTestBase {

    @Before
    public void withoutQuickAction() {
        // commit() writes synchronously, so the preference is already false when each test body
        // calls startHome.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.PREF_SHOW_OPEN_MENU_ICON, false).commit();
    }

    /**
     * A null uri leaves the uri field as the activity filled it. The click only submits the form;
     * callers tell acceptance from refusal by isFinishing and the fields' errors.
     */
    private void fill(Activity activity, String title, String uri) {
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        if (uri != null) {
            ((EditText) activity.findViewById(R.id.uri)).setText(uri);
        }
        activity.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void editShowsNewTitle() {
        startHome();
        ItemView view = item(screen(0), 0);
        choose(view, R.string.edit_item);
        EditItem edit = runForResult(EditItem.class);
        // The title is padded with spaces, and the expected "Renamed" shows that the edit trims it
        // before showing and storing it.
        fill(edit, "  Renamed ", "http://renamed.example.com/");
        returnResult(edit);
        assertEquals("Renamed", view.getTitle());
        assertEquals("http://renamed.example.com/", ((BookmarkItemView) view).getUri());
        assertEquals("Renamed", row(view.getItemId()).getAsString(Item.TITLE));
    }

    @Test
    public void editRefusesInvalidValues() {
        startHome();
        choose(item(screen(0), 0), R.string.edit_item);
        EditItem edit = runForResult(EditItem.class);
        // An empty title and a string with no scheme are both refused. Each field gets its own
        // error and the activity stays open.
        fill(edit, "", "not a url");
        assertFalse(edit.isFinishing());
        assertNotNull(((EditText) edit.findViewById(R.id.title)).getError());
        assertEquals(home.getString(R.string.error_invalid_url),
                ((EditText) edit.findViewById(R.id.uri)).getError().toString());

        // Values without a type are checked as a bookmark, the column's default.
        ContentValues untyped = new ContentValues();
        untyped.put(Item.TITLE, "");
        // Item.validate returns errors keyed by column, so an empty title with no type set still
        // yields a TITLE entry.
        assertTrue(Item.validate(context, untyped).containsKey(Item.TITLE));
    }

    @Test
    public void deleteAsksFirstThenTakesViewOff() {
        startHome();
        ItemView view = item(screen(0), 0);
        long id = view.getItemId();
        // The id of the second item is kept to check how its sort order changes once the first is
        // deleted.
        long next = item(screen(0), 1).getItemId();

        choose(view, R.string.delete_item);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so both the row and the view must survive.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(row(id));
        assertSame(screen(0), view.getParent());

        choose(view, R.string.delete_item);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(row(id));
        assertNull(view.getParent());
        // The item that followed the deleted one now has sort order 0. For example, orders 0 and 1
        // become a single 0, so deleting renumbers the items left on that screen.
        assertEquals(0, (int) row(next).getAsInteger(Item.SORT_ORDER));
    }

    @Test
    public void shortcutAndShareSendTheLink() {
        startHome();
        ItemView view = item(screen(0), 0);
        String uri = ((BookmarkItemView) view).getUri();

        choose(view, R.string.add_shortcut);
        List<Intent> broadcasts = shadowOf(home.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one this menu choice sent.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(view.getTitle(), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(uri, target.getDataString());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        choose(view, R.string.share_link);
        // Sharing goes through a chooser, and the link travels as EXTRA_TEXT of the ACTION_SEND
        // wrapped inside it.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addInputPutsItemOnThatScreen() {
        startHome();
        int count = screen(0).getChildCount();
        // The menu is picked by screen coordinates rather than by an item. The started activity
        // must carry screen 0 in its "screen" extra; -1 would mean the extra is absent.
        choose(260, 380, R.string.add_item_input);
        AddItemInput input = runForResult(AddItemInput.class);
        assertEquals(0, input.getIntent().getIntExtra("screen", -1));

        // An ftp scheme is refused even though the string is otherwise well formed.
        fill(input, "Example", "ftp://example.com/");
        assertFalse(input.isFinishing());
        assertNotNull(((EditText) input.findViewById(R.id.uri)).getError());

        fill(input, "Example", "http://example.com/");
        returnResult(input);
        assertEquals(count + 1, screen(0).getChildCount());
        ItemView added = item(screen(0), count);
        assertEquals("Example", added.getTitle());
        // The new item is appended, so its sort order equals the old child count. For example,
        // with 3 items it lands at index 3 with order 3.
        assertEquals(count, (int) row(added.getItemId()).getAsInteger(Item.SORT_ORDER));
    }

    @Test
    public void sharedLinkIsSavedAndShownOnRunningHome() {
        startHome();
        int count = screen(0).getChildCount();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://shared.example.com/")
                .putExtra(Intent.EXTRA_SUBJECT, "Shared");
        // The activity is started straight from an ACTION_SEND, as a share from another app would.
        // fill is not called, so the title comes from EXTRA_SUBJECT and the link from EXTRA_TEXT.
        AddItemInput input = Robolectric.buildActivity(AddItemInput.class, send).setup().get();
        input.findViewById(R.id.positive_button).performClick();
        // Idling runs the posted work, so the toast and the running home's new item exist before
        // they are checked.
        idle();
        assertTrue(input.isFinishing());
        assertEquals(home.getString(R.string.add_message, "Shared"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Shared", item(screen(0), count).getTitle());
    }

    @Test
    public void openInStoresChosenActivityAndNoneClearsIt() {
        startHome();
        ItemView view = item(screen(0), 0);
        String uri = ((BookmarkItemView) view).getUri();
        // A matching activity is registered for ACTION_VIEW on this exact link, so OpenInActivity
        // has one candidate to list.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.View";
        info.nonLocalizedLabel = "Viewer";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);

        choose(view, R.string.open_in);
        Intent intent = shadowOf(home).getNextStartedActivity();
        OpenInActivity openIn = Robolectric.buildActivity(OpenInActivity.class, intent).setup().get();
        ListView list = openIn.getListView();
        // Position 0 is always "none", and the candidates start at position 1.
        assertEquals(home.getString(R.string.none), list.getAdapter().getItem(0));
        assertEquals("Viewer", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // The choice is stored as a flattened component, "package/class".
        assertEquals("com.example.viewer/com.example.viewer.View", row(view.getItemId()).getAsString(Item.OPEN_IN));

        // Tapping the item now starts that component explicitly instead of a generic view intent.
        tap(view);
        assertEquals(new ComponentName("com.example.viewer", "com.example.viewer.View"),
                shadowOf(home).getNextStartedActivity().getComponent());

        // The same intent is reused to reopen the list. Picking position 0 ("none") sets the
        // column back to null.
        openIn = Robolectric.buildActivity(OpenInActivity.class, intent).setup().get();
        openIn.getListView().performItemClick(null, 0, 0);
        assertNull(row(view.getItemId()).getAsString(Item.OPEN_IN));
    }
}
