package com.garvaren.android.setup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import logging.Logger;

/* This is a Better Spinner. It does not fire duplicate onSelect calls */
public class BetterSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {
    // These are used to invoke the real listeners and in case no adapter is set, yet.
    private AdapterView.OnItemSelectedListener onItemSelectedListener = null;

    // This is the selected position, which is not the position from the listener.
    // We use this to verify, whether or not we will publish the event.
    private int lastPosition = -1;

    /**
     * True from setAdapter until the first onItemSelected, if one is to come (items and a listener).
     * While it is set, setSelectionSilently is deferred.
     */
    private boolean adapterPending = false;

    public BetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        adapterPending = false;
        Logger.debug("onItemSelected intermediate listener called. Position %d lastPosition %d", position, lastPosition);

        // Drops a repeated selection of the same position, including the automatic selection that
        // follows setAdapter.
        if (position == lastPosition) {
            return;
        }

        lastPosition = position;

        if (null != onItemSelectedListener) {
            onItemSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Logger.debug("onNothingSelected intermediate listener called");

        // Nothing-selected is forwarded only once, until a real position is selected again.
        if (-1 == lastPosition) {
            return;
        }

        lastPosition = -1;

        if (null != onItemSelectedListener) {
            onItemSelectedListener.onNothingSelected(parent);
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Only with items and a listener does the spinner call onItemSelected, which clears it.
        adapterPending = adapter.getCount() > 0 && null != onItemSelectedListener;
        Logger.debug("assign adapter");

        // In the case the adapter has an initial selection, apply it.
        if (adapter.getCount() > 0) {
            lastPosition = 0;
        }

        super.setAdapter(adapter);
    }

    // This is used to redirect the onSelect event to the BetterSpinner
    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
        // The spinner only ever calls this class, which filters events and then forwards them.
        // Passing null clears both, and with them a pending adapter's wait for onItemSelected.
        adapterPending &= null != listener;
        super.setOnItemSelectedListener(null == listener ? null : this);
    }

    /**
     * Sets the selection on the spinner without firing an OnSelected event.
     *
     * @param position position of the selected item
     */
    public void setSelectionSilently(final int position) {
        if (adapterPending) {
            // Delay this in case there is presumably an adapter change being processed.
            Logger.warn("Adapter first needs to be set! Try to avoid onItemSelected conflict by delaying this call");

            // Retries every 50 ms for as long as adapterPending stays true.
            postDelayed(() -> applySelectionSilently(position), 50);
            return;
        }

        Logger.debug("setSelectionSilently to %d from %d", position, lastPosition);

        // Apply the new position
        lastPosition = Math.max(-1, position);

        // Select the item without animation
        super.setSelection(position, false);
    }

    private void applySelectionSilently(int position) {
        setSelectionSilently(position);
    }
}
