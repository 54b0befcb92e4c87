/*
 * Checks that BetterSpinner keeps a silent selection made right after setAdapter: index 2 is
 * chosen and must still be selected after 200 ms of main-looper time.
 */
package com.garvaren.android.setup.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** No screen in the tree uses BetterSpinner, so its own test. */
@RunWith(RobolectricTestRunner.class)
public class BetterSpinnerTest {
    @Test
    public void aSilentSelectionRightAfterTheAdapterIsApplied() {
        Context context = RuntimeEnvironment.getApplication();
        BetterSpinner spinner = new BetterSpinner(context, null);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new String[]{"24", "25", "30"}));
        spinner.setSelectionSilently(2);
        // The 200 ms idle runs what the looper has queued, so a reset of the position queued by
        // the adapter change would show in the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, spinner.getSelectedItemPosition());
    }
}
