/*
 * Spinner selection listener whose callbacks do nothing, so choosing an item triggers no immediate
 * action.
 */
package com.belrilix.sync.setup.activity;

import android.view.View;
import android.widget.AdapterView;

class NoOpItemSelectedListener implements AdapterView.OnItemSelectedListener {

    NoOpItemSelectedListener(BluetoothTentaclesActivity activity) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
