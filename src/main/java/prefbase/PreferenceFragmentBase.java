package prefbase;

import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * PreferenceFragmentCompat under the short names V3's settings screen calls: F/E run on resume and
 * pause, M registers for an activity result, o reads a string, N is the activity.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {
    public PreferenceManager preferenceManager;
    public boolean H;

    public abstract void onCreatePreferences(String rootKey);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        preferenceManager = getPreferenceManager();
        onCreatePreferences(rootKey);
    }

    public void loadPreferences(String rootKey, int preferencesResId) {
        setPreferencesFromResource(preferencesResId, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        F();
    }

    @Override
    public void onPause() {
        super.onPause();
        E();
    }

    public void F() {
    }

    public void E() {
    }

    public final <I, O> ActivityResultLauncher<I> M(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, callback);
    }

    public final String o(int resId) {
        return getString(resId);
    }

    public final FragmentActivity N() {
        return requireActivity();
    }
}
