package com.garvaren.android.setup.ui.settings;

import compat.UiCompat;

import logging.TraceLog;

import prefbase.PreferenceSelectionHandler;

import prefs.SubSettingsFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.K_2;
import androidx.preference.Preference;

import com.garvaren.android.setup.R;

public class SettingsActivity extends AppCompatActivity implements PreferenceSelectionHandler {

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The content view is set before the action bar is read; a null action bar just skips the up
      // arrow.
      setContentView(R.layout.settings_activity);
      UiCompat actionBar = this.r();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUp(true);
      }
   }

   public final boolean onPreferenceSelected(Preference preference) {
      // Only this one preference is handled here; its sub-screen replaces the content of
      // main_content. Every other preference is logged and reported as not handled.
      if (preference.k.equals(this.getString(2131821006))) {
         K_2 fragmentManager = this.o();
         androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
         transaction.j(R.id.main_content, new SubSettingsFragment(), null);
         transaction.c();
         transaction.e(false);
         return true;
      }

      TraceLog.v(new Object[0]);
      return false;
   }
}
