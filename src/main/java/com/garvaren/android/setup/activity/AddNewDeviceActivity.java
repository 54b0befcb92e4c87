/*
 * Screen for adding a device found by discovery. onCreate reads the address, protocol version,
 * type and name from the launching intent and shows the name. It then calls addDeviceFragment,
 * which passes those values on to an AddNewDeviceFragment for the two supported types. If the
 * address is missing, or the type or version extra is absent, it logs the problem and shows only
 * the name. The activity finishes as soon as it is stopped.
 */
package com.garvaren.android.setup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.fragment.AddNewDeviceFragment;

import databinding.ActivityAddNewDeviceBinding;
import logging.Logger;

public class AddNewDeviceActivity extends AppCompatActivity {

  private String deviceAddress;
  private short protocolVersion;
  /**
   * Product type from the intent: 0, 1 and 2 are handled, and -1 means the extra was absent.
   */
  int deviceType;
  String deviceName;
  ActivityAddNewDeviceBinding binding;

  /**
   * Copies the parsed intent values into fragment arguments under the same keys. Only types 1 and
   * 2 add a fragment. Type 0 and unknown types still reach transaction.commit() with nothing added.
   */
  public void addDeviceFragment() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Fragment tentacleSetupFragment;
    String tentacleSetupFragmentTag;

    Bundle arguments = new Bundle();
    arguments.putString("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", deviceAddress);
    arguments.putShort("com.garvaren.android.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", protocolVersion);
    arguments.putInt("com.garvaren.android.setup.TENTACLE_DEVICE_TYPE", deviceType);

    // Types 1 and 2 differ only in their tag and log text, so looking the fragment up by tag tells
    // which kind was added.
    switch (deviceType) {
      // OTC device: no setup fragment is added
      case 0:
        Logger.info("start adding otc device.stub");
        break;
      // Sync E
      case 1:
        Logger.info("start adding sync E");
        tentacleSetupFragment = new AddNewDeviceFragment();
        tentacleSetupFragment.setArguments(arguments);
        tentacleSetupFragmentTag = "ADD NEW SYNC E";
        transaction.add(R.id.add_new_tentacle_fragment_container, tentacleSetupFragment, tentacleSetupFragmentTag);
        break;
      // Track E
      case 2:
        Logger.info("start adding track E");
        tentacleSetupFragment = new AddNewDeviceFragment();
        tentacleSetupFragment.setArguments(arguments);
        tentacleSetupFragmentTag = "ADD NEW TRACK E";
        transaction.add(R.id.add_new_tentacle_fragment_container, tentacleSetupFragment, tentacleSetupFragmentTag);
        break;
      default:
        Logger.error("unknown device type");
        break;

    }

    transaction.commit();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = ActivityAddNewDeviceBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    deviceAddress = getIntent().getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
    // Read as a short to match the fragment argument written with putShort.
    protocolVersion = getIntent().getShortExtra("com.garvaren.android.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", (short) -1);
    deviceType = getIntent().getIntExtra("com.garvaren.android.setup.TENTACLE_DEVICE_TYPE", -1);
    deviceName = getIntent().getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME");
    binding.nameView.setText(deviceName);

    // -1 is the default for an absent extra, so an extra explicitly set to -1 is also treated as
    // absent, and no fragment is added.
    if (deviceAddress == null || deviceType == -1 || protocolVersion == -1) {
      Logger.error("Could not parse intent from discover dialog: deviceAddress: %s, deviceProductId: %d, protocolVersion: %d", deviceAddress, deviceType, protocolVersion);
      return;
    }

    addDeviceFragment();

  }

  @Override
  public void onStop() {
    super.onStop();
    // Finishing in onStop means any move off this screen ends it, so setup cannot be resumed from
    // the back stack.
    finish();
  }

}
