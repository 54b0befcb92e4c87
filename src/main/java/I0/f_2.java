package I0;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** MaterialAlertDialogBuilder under its obfuscated name: g_2 its params, f positive button, h show. */
public class f_2 extends MaterialAlertDialogBuilder {
    public final f.d_2 g_2 = new f.d_2();

    public f_2(Context context) {
        super(context);
    }

    public f_2 f(CharSequence text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public void h() {
        setTitle(g_2.d);
        setMessage(g_2.f);
        show();
    }
}
