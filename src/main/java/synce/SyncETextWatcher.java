/*
 * Rewrites the name field whenever its text differs from what the view model's sanitizer returns.
 */
package synce;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;

/** The name field keeps only what the device can take (the view model's sanitizeDeviceName). */
public class SyncETextWatcher implements TextWatcher {
    private final SyncEActivity activity;

    public SyncETextWatcher(int which, SyncEActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = s.toString();
        String clean = activity.viewModel.sanitizeDeviceName(name);
        // Only a changed result is written back. setText runs afterTextChanged again, and that
        // second pass finds the text already clean, so the rewriting stops.
        if (!name.equals(clean)) {
            EditText input = activity.binding.textInput;
            input.setText(clean);
            // Moves the cursor to the end after the replacement, so typing continues after the
            // cleaned text.
            input.setSelection(input.getText().length());
        }
    }
}
