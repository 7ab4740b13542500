/*
 * Inflates the preference hierarchy from R.xml.preferences on create, and each preference saves
 * its own value when changed.
 */
package org.fendetra.bookmarkhome;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user preferences that AppSettings reads.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
