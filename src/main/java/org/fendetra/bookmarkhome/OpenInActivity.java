/*
 * Both methods share mActivities. List positions run one ahead of it, because position 0 is the
 * none entry. The flattened component written to open_in is what CreateShortcut unflattens to aim
 * its view intent.
 */
package org.fendetra.bookmarkhome;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists "none" and the activities that can view the item's URI; the choice is stored in open_in,
 * and "none" clears it.
 */
public class OpenInActivity extends ListActivity {
    private static final String TAG = "OpenInActivity";

    private long mId;
    private List<ResolveInfo> mActivities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mId = getIntent().getLongExtra("_id", -1);
        // The item must exist, since the cursor is read without a null check. It is closed before
        // the list is built.
        Cursor item = Item.find(this, mId, new String[] {Item.URI});
        String uri = item.getString(item.getColumnIndex(Item.URI));
        item.close();

        PackageManager pm = getPackageManager();
        // With flags 0, the order the PackageManager returns is the order of the list, and the
        // click handler depends on that order.
        mActivities = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), 0);

        List<String> labels = new ArrayList<String>();
        labels.add(getString(R.string.none));
        for (ResolveInfo info : mActivities) {
            labels.add(info.loadLabel(pm).toString());
        }
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ContentValues values = new ContentValues();
        // Any position p other than 0 maps to mActivities entry p - 1, so position 2 is the second
        // activity.
        if (position == 0) {
            values.putNull(Item.OPEN_IN);
        } else {
            ActivityInfo activity = mActivities.get(position - 1).activityInfo;
            values.put(Item.OPEN_IN,
                    new ComponentName(activity.packageName, activity.name).flattenToString());
        }
        Item.update(this, mId, values);
        finish();
    }
}
