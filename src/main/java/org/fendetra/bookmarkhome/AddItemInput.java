/*
 * Lets the user type or receive a bookmark title and uri, validates them and inserts a bookmark
 * item through Item, then reports the new row id. The intent action picks the mode: with no action
 * the caller wants a result and must pass a non-negative "screen" extra; with any action the text
 * was shared, EXTRA_TEXT becoming the uri and EXTRA_SUBJECT the title. When only a uri is shared,
 * an off-screen WebView loads the page so its title can fill the empty title field. onCreate sets
 * mTitle and mUri before initView copies them into the fields, and save reads the trimmed field
 * text back into them.
 */
package org.fendetra.bookmarkhome;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

public class AddItemInput extends Activity {
    private static final String TAG = AddItemInput.class.getSimpleName();
    private EditText mTitleEditText;
    private EditText mUriEditText;
    private String mTitle;
    private String mUri;
    private long mId;
    /**
     * -1 means no screen; only the result mode sets it, and there it must be 0 or more.
     */
    private int mScreen = -1;
    /**
     * False in shared mode, where the saved id goes out by local broadcast instead of setResult.
     */
    private boolean mReturnResult = true;
    /**
     * Held only so onDestroy can destroy it; it is never added to any view here.
     */
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.add_item_input);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.ic_list_bookmark);

        // Without an action the caller expects a result; otherwise the text was shared
        Intent intent = getIntent();
        if (intent.getAction() == null) {
            // The -1 default makes a missing extra fail the check below, so a caller that omits
            // "screen" crashes this activity.
            mScreen = intent.getIntExtra("screen", -1);
            if (mScreen < 0)
                throw new RuntimeException("Invalid data: screen=" + mScreen);
        } else {
            mReturnResult = false;
            mUri = intent.getStringExtra(Intent.EXTRA_TEXT);
            mTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (mUri != null && mTitle == null) { // Auto get title only when uri shared
                WebView webView = mWebView = new WebView(this);
                // A cached copy of the page is preferred, so the title can arrive without a
                // network fetch.
                webView.getSettings()
                        .setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.loadUrl(mUri);
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        // Loading stops as soon as the title is known, since nothing else from the
                        // page is used.
                        view.stopLoading();
                        // Set new title only when nothing set
                        if (mTitleEditText.getText().length() == 0) {
                            mTitle = title;
                            mTitleEditText.setText(title);
                            mTitleEditText.selectAll();
                        }
                    }
                });
            }
        }

        // Runs after the intent is read, so shared values prefill the fields.
        initView();
    }

    @Override
    protected void onDestroy() {
        // The title WebView may still be loading; it is released with the activity.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    private void initView() {
        mTitleEditText = (EditText) findViewById(R.id.title);
        if (mTitle != null)
            mTitleEditText.setText(mTitle);
        mUriEditText = (EditText) findViewById(R.id.uri);
        if (mUri != null)
            mUriEditText.setText(mUri);

        Button positiveButton = (Button) findViewById(R.id.positive_button);
        Button negativeButton = (Button) findViewById(R.id.negative_button);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save returns false on validation errors or a failed insert, which leaves the
                // activity open with the errors shown.
                if (save()) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", mId);
                    if (mReturnResult) {
                        intent.putExtra("title", mTitle);
                        intent.putExtra("uri", mUri);
                        intent.putExtra("screen", mScreen);
                        setResult(RESULT_OK, intent);
                    } else {
                        // In shared mode no caller awaits a result, so the id goes out as an
                        // ACTION_PUT_ITEM broadcast that only receivers in this app process get.
                        intent.setAction(AppSettings.ACTION_PUT_ITEM);
                        LocalBroadcastManager.getInstance(AddItemInput.this)
                                .sendBroadcast(intent);
                        String message = getResources().getString(
                                R.string.add_message, mTitle);
                        Toast.makeText(AddItemInput.this, message, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private boolean save() {
        // Both values are trimmed before validation, so "  News " is checked and saved as "News".
        mTitle = mTitleEditText.getText().toString().trim();
        mUri = mUriEditText.getText().toString().trim();

        boolean saved = false;
        ContentValues values = new ContentValues();
        values.put("type", Item.TYPE_BOOKMARK);
        values.put("title", mTitle);
        values.put("uri", mUri);
        // In shared mode mScreen stays -1, so no screen value is put.
        if (mScreen >= 0)
            values.put("screen", mScreen);
        // Check validation
        HashMap<String, String> errors = Item.validate(this, values);
        if (errors.size() != 0) {
            // get returns null for a field with no error, which clears that field's error marker.
            mTitleEditText.setError(errors.get("title"));
            mUriEditText.setError(errors.get("uri"));
        } else {
            Uri uri = Item.insert(this, values);
            if (uri != null) {
                // parseId reads the last path segment, so a uri ending in items/42 gives 42.
                mId = ContentUris.parseId(uri);
                saved = true;
            }
        }
        return saved;
    }
}
