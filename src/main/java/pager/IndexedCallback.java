package pager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import logging.Logger;

/** Result callbacks picked by number: 3 = the enable-Bluetooth prompt (its result is logged). */
public class IndexedCallback implements ActivityResultCallback<ActivityResult> {
    private final int kind;

    public IndexedCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Logger.debug("result", kind, result.getResultCode());
    }
}
