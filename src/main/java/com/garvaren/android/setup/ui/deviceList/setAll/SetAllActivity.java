/*
 * Hosts the Set All screen. It inflates a layout, confirms it contains the fragment container and
 * toolbar, installs the toolbar as the action bar with an up arrow, and closes when that arrow is
 * pressed.
 */
package com.garvaren.android.setup.ui.deviceList.setAll;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;

import com.garvaren.android.setup.R;

import bindings.SetAllActivityBinding;

import views.ViewFinder;

public class SetAllActivity extends AppCompatActivity {
    public SetAllActivityBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = getLayoutInflater().inflate(R.layout.activity_set_all, null, false);
        // missingId always names the view being looked up, so the exception reports the first one
        // absent; the container is only checked for presence, not kept.
        int missingId = R.id.set_all_fragment_container;
        if ((FragmentContainerView) ViewFinder.find(view, R.id.set_all_fragment_container) != null) {
            missingId = R.id.toolbar_v3;
            Toolbar toolbar = (Toolbar) ViewFinder.find(view, R.id.toolbar_v3);
            if (toolbar != null) {
                // The layout root must be a LinearLayout, or this cast throws.
                LinearLayout root = (LinearLayout) view;
                binding = new SetAllActivityBinding(root, toolbar);
                setContentView(root);

                // Set up back-navigation toolbar arrow
                setSupportActionBar(binding.toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().show();
                }
                return;
            }
        }
        // Reached only when a lookup fails, so the activity never runs without its views.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            // Simple back-stack pop:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
