package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

/**
 * Fragment under the short name V3's Set All screen extends, with its short member names mapped
 * onto the real ones: A = onCreateView, H = set-up once the view is created, E = onPause,
 * N = requireActivity, g = getContext, k = getLayoutInflater, r = getViewLifecycleOwner; the field H
 * is set where a handler stands in for the super call (mCalled).
 */
public class u_2 extends Fragment {
    public boolean H;

    public View A(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void H() {
    }

    public void E() {
    }

    public FragmentActivity N() {
        return requireActivity();
    }

    public Context g() {
        return getContext();
    }

    public LayoutInflater k() {
        return getLayoutInflater();
    }

    public LifecycleOwner r() {
        return getViewLifecycleOwner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return A(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        H();
    }

    @Override
    public void onPause() {
        super.onPause();
        E();
    }
}
