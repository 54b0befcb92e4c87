package i0;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/** Obfuscated name of ViewBindings (V3): {@code r} is findChildViewById. */
public final class l0_2 {
    private l0_2() {
    }

    public static <T extends View> T r(View root, int id) {
        return ViewBindings.findChildViewById(root, id);
    }
}
