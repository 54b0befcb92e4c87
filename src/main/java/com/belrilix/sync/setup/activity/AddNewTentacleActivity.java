/*
 * Hosts the screen for adding one device. The device address arrives as an intent extra and is
 * passed on, under the same key, to an AddNewDeviceFragment that is placed in the activity's
 * container. Without that extra, the activity shows only its layout.
 */
package com.belrilix.sync.setup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.fragment.AddNewDeviceFragment;

public class AddNewTentacleActivity extends AppCompatActivity {

    private String deviceAddress;

    /**
     * Shows Add New Tentacle Fragment inside Add New Tentacle Activity
     */
    public void showAddNewTentacleFragment() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment newTentacleFragment = new AddNewDeviceFragment();
        Bundle bundle = new Bundle();
        // Uses the same key as the intent extra read in onCreate. The fragment receives the
        // address only through these arguments.
        bundle.putString("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", deviceAddress);
        newTentacleFragment.setArguments(bundle);

        // The tag lets this fragment be looked up through findFragmentByTag.
        ft.add(R.id.add_new_tentacle_fragment_container, newTentacleFragment, "ADD NEW TENTACLE");
        ft.commit();
    }

    /**
     * onCreate
     * @param savedInstanceState if available
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_tentacle);

        deviceAddress = getIntent().getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS");

        // A missing extra leaves deviceAddress null, and then no fragment is added.
        if(deviceAddress != null){
            showAddNewTentacleFragment();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
