package androidx.fragment.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment under the short name the V1 pairing screen extends, with its short member names mapped
 * onto the real ones: d = getActivity, i = getArguments, m = setArguments, a(Intent) =
 * startActivity; a(inflater, ...) = onCreateView, a(view, state) = onViewCreated, N = onResume,
 * P = onPause.
 */
public class d extends Fragment {

    public FragmentActivity d() {
        return getActivity();
    }

    public Bundle i() {
        return getArguments();
    }

    public void m(Bundle arguments) {
        setArguments(arguments);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void a(View view, Bundle savedInstanceState) {
    }

    public void N() {
    }

    public void P() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        N();
    }

    @Override
    public void onPause() {
        super.onPause();
        P();
    }
}
