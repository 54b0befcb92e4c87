/*
 * Handles the name field's editor actions: it commits the typed name to the view model, then drops
 * focus and the keyboard.
 */
package synce;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;

/** Done, search or Enter (without shift) in the name field renames the device and hides the keyboard. */
public class SyncEEditorActionListener implements TextView.OnEditorActionListener {
    private final SyncEActivity activity;

    public SyncEEditorActionListener(int which, SyncEActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // A hardware Enter counts only on key down, so its key up is not taken as a second rename.
        // The event can be null, and then the action id alone decides.
        boolean enter = event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || enter)
                && (event == null || !event.isShiftPressed())) {
            activity.viewModel.renameDevice(view.getText().toString());
            view.clearFocus();
            ((InputMethodManager) activity.getSystemService(SyncEActivity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Returning true consumes the action; false leaves other actions and Shift with Enter
            // to default handling.
            return true;
        }
        return false;
    }
}
