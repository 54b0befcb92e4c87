/*
 * Gives every device pane a fixed setup order. onCreateView takes the view model and then builds
 * the view, and onViewCreated wires the listeners before the observers.
 */
package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A pane of a V3 device screen: takes its view model (createViewModel), builds its view
 * (createView), then, once the view is created, sets up its listeners and observers.
 */
public abstract class BaseFragment<T extends BaseDeviceViewModel> extends Fragment {
    public T viewModel;

    public abstract BaseDeviceViewModel createViewModel();

    public abstract ViewGroup createView();

    public abstract void setupListeners();

    /** The panes add their observers after this. */
    public void observeViewModel() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An unchecked cast: createViewModel must return the T the pane declares, or a later use
        // of viewModel fails.
        viewModel = (T) createViewModel();
        // viewModel is already set here, so createView may use it.
        return createView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both steps run after the view exists, and setupListeners always runs before
        // observeViewModel.
        setupListeners();
        observeViewModel();
    }
}
