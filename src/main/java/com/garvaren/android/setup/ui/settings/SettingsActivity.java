/*
 * Settings activity that shows the settings layout with an up arrow in the action bar and answers
 * preference fragment requests. The license-information preference opens LicenseFragment in
 * main_content, while any other key is logged and left unhandled.
 */
package com.garvaren.android.setup.ui.settings;

import fragment.LicenseFragment;

import logging.Logger;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.garvaren.android.setup.R;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings_activity);
      ActionBar actionBar = getSupportActionBar();
      // The support action bar is null when the theme provides none, so the up arrow is set only
      // when one exists.
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }
   }

   @Override
   public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
      if (preference.getKey().equals(this.getString(R.string.preference_key_license_information))) {
         FragmentManager fragmentManager = getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         transaction.replace(R.id.main_content, new LicenseFragment(), null);
         // Adding the transaction to the back stack lets Back return from the license screen to
         // the content shown before it.
         transaction.addToBackStack(null);
         transaction.commit();
         return true;
      }

      Logger.debug(new Object[0]);
      return false;
   }
}
