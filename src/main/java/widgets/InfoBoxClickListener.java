/*
 * Click listener that shows a TentacleInfoBox's text in an alert dialog with an OK button.
 */
package widgets;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.garvaren.android.setup.view.TentacleInfoBox;

/** A tap on an info box shows its text in a dialog. */
public class InfoBoxClickListener implements View.OnClickListener {
    private final Context context;
    private final TentacleInfoBox box;

    public InfoBoxClickListener(Context context, TentacleInfoBox box) {
        this.context = context;
        this.box = box;
    }

    @Override
    public void onClick(View view) {
        // The text is read at tap time, so later changes to the box are shown; OK has no listener
        // and only dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(box.getText()).setPositiveButton(android.R.string.ok, null).show();
    }
}
