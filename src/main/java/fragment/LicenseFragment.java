/*
 * Inflates the fragment_license layout and adds no logic, so what is shown is defined entirely by
 * that layout.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belrilix.sync.setup.R;

/**
 * The open-source licences of the libraries the app is built with.
 */
public class LicenseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_license, container, false);
    }
}
