/*
 * Shows SettingsFragment as the whole content area by replacing android.R.id.content through the
 * platform fragment manager. It also enables the Up arrow when a support action bar exists.
 */
package com.velsafen.grundfoswhistleblowersystem.Settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;

import com.velsafen.grundfoswhistleblowersystem.BaseActivity;

public class SettingsActivity extends BaseActivity {

    PreferenceFragment mPreferenceFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mPreferenceFragment).commit();

        // The action bar can be null, for example under a theme without one, so the Up arrow is
        // set only when it exists.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
