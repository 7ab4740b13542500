/*
 * Edits one stored item, chosen by the "_id" intent extra: it shows the title, and for bookmarks
 * the URI, then writes the changes back. Saving trims the input, validates it with Item.validate
 * and updates the row. Only when validation passes and exactly one row changes does the activity
 * return RESULT_OK, with "_id", "title" and, for bookmarks, "uri" extras. Cancel returns
 * RESULT_CANCELED.
 */
package org.fendetra.bookmarkhome;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

public class EditItem extends Activity {

	private static final String TAG = "EditItem";

	private long mId;
	private int mType;
	private String mTitle;
	private String mUri;

	private EditText mTitleEditText;
	private EditText mUriEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.edit_item);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
			R.drawable.ic_list_bookmark);

		// The id is -1 when the extra is absent.
		mId = getIntent().getLongExtra("_id", -1);

		Cursor itemCursor = Item.find(this, mId, new String[] {
			"_id",
			"type",
			"title",
			"uri" });

		// With no row found, type stays TYPE_BOOKMARK and the fields stay empty, so the form shows
		// as an empty bookmark.
		if (itemCursor != null) {
			mType = itemCursor.getInt(
				itemCursor.getColumnIndex("type"));
			mTitle = itemCursor.getString(
				itemCursor.getColumnIndex("title"));

			// Any type other than a bookmark gets the folder title, and only bookmarks read a URI.
			if (mType == Item.TYPE_BOOKMARK) {
				mUri = itemCursor.getString(
					itemCursor.getColumnIndex("uri"));
				setTitle(R.string.edit_bookmark_title);
			}
			else {
				setTitle(R.string.edit_folder_title);
			}

			itemCursor.close();
		}

		initView();
	}

	private void initView() {
		mTitleEditText = (EditText) findViewById(R.id.title);
		mTitleEditText.setText(mTitle);

		mUriEditText = (EditText) findViewById(R.id.uri);

		// Folders have no URI, so its label and field are hidden.
		if (mType == Item.TYPE_FOLDER) {
			findViewById(R.id.uri_label).setVisibility(View.GONE);
			mUriEditText.setVisibility(View.GONE);
		}
		else {
			mUriEditText.setText(mUri);
		}

		final Button positiveButton = (Button) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When save returns false, the activity stays open, and any validation errors are
				// shown on the fields.
				if (save()) {
					Intent result = new Intent();
					result.putExtra("_id", mId);
					result.putExtra("title", mTitle);
					if (mType == Item.TYPE_BOOKMARK) {
						result.putExtra("uri", mUri);
					}
					setResult(RESULT_OK, result);

					EditItem.this.finish();
				}
			}
		});

		final Button negativeButton = (Button) findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				EditItem.this.finish();
			}
		});
	}

	private boolean save() {
		mTitle = mTitleEditText.getText().toString().trim();
		// The URI is read even for folders but only stored for bookmarks.
		mUri = mUriEditText.getText().toString().trim();

		ContentValues values = new ContentValues();
		values.put("type", mType);
		values.put("title", mTitle);
		if (mType == Item.TYPE_BOOKMARK) {
			values.put("uri", mUri);
		}

		// Errors are keyed by "title" and "uri"; a missing key yields null, which clears that
		// field's error.
		HashMap<String, String> errors = Item.validate(this, values);

		if (errors.size() != 0) {
			mTitleEditText.setError(errors.get("title"));
			mUriEditText.setError(errors.get("uri"));
			return false;
		}
		else {
			// The update must change exactly one row, so an id that matches nothing (such as -1)
			// also fails.
			if (Item.update(this, mId, values) != 1) {
				return false;
			}
		}

		return true;
	}
}
