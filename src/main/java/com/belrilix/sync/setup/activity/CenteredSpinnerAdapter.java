/*
 * Array adapter for the frame-rate spinner that centres the text of both the closed spinner and
 * each drop-down row, and sets the closed view's text to 16 sp.
 */
package com.belrilix.sync.setup.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class CenteredSpinnerAdapter extends ArrayAdapter<String> {

    CenteredSpinnerAdapter(BluetoothTentaclesActivity activity, Context context, int itemLayout, String[] items) {
        super(context, itemLayout, items);


    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast requires the item layout passed to the constructor to have a TextView as its
        // root view.
        View v = super.getDropDownView(position, convertView, parent);
        ((TextView) v).setGravity(Gravity.CENTER);
        return v;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v;
        // setTextSize with a single argument is measured in scaled pixels.
        tv.setTextSize(16f);
        tv.setGravity(Gravity.CENTER);
        return v;
    }

}
