/*
 * Shows the settings layout with an Up arrow in the action bar. As the preference host, it swaps
 * in LicenseFragment when the license-information preference asks to open a fragment.
 */
package com.garvaren.android.setup.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.belrilix.sync.setup.R;

import fragment.LicenseFragment;

import logging.Logger;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * The preference is matched by key against a string resource. LicenseFragment replaces the
     * R.id.settings container and the transaction joins the back stack, so back returns to the
     * preference list. Any other key is logged and declined by returning false.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment

        if (pref.getKey().equals(getString(R.string.preference_key_license_information))) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new LicenseFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        } else {
            Logger.warning("onPreferenceStartFragment: unhandled fragment callback");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
