package base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.u_2;

/**
 * A pane of a V3 device screen: takes its view model (createViewModel), builds its view
 * (createView), then, once the view is created, sets up its listeners and observers.
 */
public abstract class BaseFragment<T extends BaseDeviceViewModel> extends u_2 {
    public T viewModel;

    public abstract BaseDeviceViewModel createViewModel();

    public abstract ViewGroup createView();

    public abstract void setupListeners();

    /** The panes add their observers after this. */
    public void observeViewModel() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public View A(LayoutInflater inflater, ViewGroup container) {
        viewModel = (T) createViewModel();
        return createView();
    }

    @Override
    public void H() {
        setupListeners();
        observeViewModel();
    }
}
