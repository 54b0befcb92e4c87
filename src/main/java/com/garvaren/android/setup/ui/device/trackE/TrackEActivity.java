/*
 * Builds a device detail screen. It inflates the layout and checks each view it names, sets up a
 * tab pager that cannot be swiped, and connects a shared view model whose live values each drive a
 * numbered TrackEEventHandler. The launching intent supplies the device's name, icon, battery
 * level, mode, charging flag and address, which go into the view model before any session is
 * built. When an address is present, a DeviceSession is built from the same intent, made to report
 * to the view model, and given a Recorder that the view model keeps under two fields. Clicks,
 * touches and the toggle are hooked up last, and disconnect later hands the device name back as
 * the activity result.
 */
package com.garvaren.android.setup.ui.device.trackE;

import base.BaseDeviceViewModel;
import base.ViewModelHost;

import callbacks.BackPressedCallback;
import callbacks.ClickHandler;
import callbacks.ModelCallback;

import common.ScreenProvider;

import connection.DeviceSession;
import connection.Recorder;

import databinding.TrackEActivityBinding;

import listeners.TrackEEventHandler;
import listeners.TrackELongClickListener;

import logging.Logger;

import model.BatteryInfo;
import model.DeviceMode;

import pager.IndexedCallback;
import pager.TabSelectedListener;
import pager.DevicePagerAdapter;

import support.PermissionHelper;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

import com.google.android.material.tabs.TabLayoutMediator;

import views.ViewFinder;

import android.content.Intent;

import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;

import device.RecorderDevice;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class TrackEActivity extends AppCompatActivity implements ViewModelHost, DeviceIconDialogFragment.Listener {
	public static final int DEFAULT_EXTRA_VALUE = 0;
	public TrackEActivityBinding binding;
	public TrackEActivityViewModel viewModel;
	public PermissionHelper permissionLauncher;

	/**
	 * Returns null until onCreate has assigned the view model.
	 */
	@Override
	public final BaseDeviceViewModel getViewModel() {
		return viewModel;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with no parent so that the root itself can be cast, bound and passed to
		// setContentView; a missing view below throws before anything is shown.
		View view = getLayoutInflater().inflate(R.layout.activity_track_e_v3, null, false);
		// Views the layout must contain although the binding does not keep them.
		requireView(view, R.id.track_e_v3_header_left);
		requireView(view, R.id.sync_e_name_row);
		requireView(view, R.id.track_e_v3_toolbar_left);
		requireView(view, R.id.track_e_v3_toolbar_right);
		// The root must be a LinearLayout, or the cast throws ClassCastException.
		binding = new TrackEActivityBinding(
			(LinearLayout) view,
			requireView(view, R.id.track_e_v3_battery_text),
			requireView(view, R.id.sync_e_primary_icon),
			requireView(view, R.id.sync_e_primary_label),
			requireView(view, R.id.track_e_v3_charging_icon),
			requireView(view, R.id.sync_e_header_image),
			requireView(view, R.id.sync_e_header_title),
			requireView(view, R.id.track_e_v3_header_texts),
			requireView(view, R.id.sync_e_upper_icon),
			requireView(view, R.id.track_e_v3_level_row),
			requireView(view, R.id.track_e_v3_loading_progress),
			requireView(view, R.id.track_e_v3_name_text),
			requireView(view, R.id.track_e_v3_proximity_row),
			requireView(view, R.id.track_e_v3_record_button),
			requireView(view, R.id.track_e_v3_record_row),
			requireView(view, R.id.track_e_v3_status_text),
			requireView(view, R.id.sync_e_input_icon),
			requireView(view, R.id.sync_e_footer_label),
			requireView(view, R.id.track_e_v3_tabs),
			requireView(view, R.id.track_e_v3_view_pager));
		setContentView(binding.root);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Tied to this activity's lifecycle, so the callback only takes back presses while the
		// screen is started and is removed on destroy.
		getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this, 2));
		binding.viewPager.setAdapter(new DevicePagerAdapter(this, 1));
		// Swiping is off, so pages change only through the tabs.
		binding.viewPager.setUserInputEnabled(false);
		// Keeps up to three pages on each side of the current one alive instead of recreating
		// them.
		binding.viewPager.setOffscreenPageLimit(3);
		// Must come after setAdapter, because TabLayoutMediator.attach throws
		// IllegalStateException when the pager has no adapter.
		new TabLayoutMediator(
			binding.tabLayout, binding.viewPager, new IndexedCallback(2)).attach();
		binding.tabLayout.addOnTabSelectedListener(new TabSelectedListener(this, 1));
		viewModel = (TrackEActivityViewModel) new ScreenProvider(this).get(TrackEActivityViewModel.class);
		// As a lifecycle observer, the view model receives this activity's start, stop and destroy
		// events.
		getLifecycle().addObserver(viewModel);
		// Each LiveData delivers to its handler only while the activity is at least started, and
		// always its latest value, so the values set from the intent further down also reach these
		// handlers.
		viewModel.statusEvent.observe(this, new TrackEEventHandler(this, 0));
		viewModel.lastMeasurement.observe(this, new TrackEEventHandler(this, 2));
		viewModel.deviceName.observe(this, new TrackEEventHandler(this, 12));
		viewModel.deviceIcon.observe(this, new TrackEEventHandler(this, 13));
		viewModel.batteryInfo.observe(this, new TrackEEventHandler(this, 14));
		viewModel.statusText.observe(this, new TrackEEventHandler(this, 15));
		viewModel.isStreaming.observe(this, new TrackEEventHandler(this, 16));
		viewModel.deviceMode.observe(this, new TrackEEventHandler(this, 17));
		viewModel.eventA.observe(this, new TrackEEventHandler(this, 18));
		viewModel.eventB.observe(this, new TrackEEventHandler(this, 19));
		viewModel.trackStats.observe(this, new TrackEEventHandler(this, 11));
		viewModel.fileFormat.observe(this, new TrackEEventHandler(this, 21));
		viewModel.recordFlag.observe(this, new TrackEEventHandler(this, 22));
		viewModel.switchState.observe(this, new TrackEEventHandler(this, 23));
		viewModel.waveformData.observe(this, new TrackEEventHandler(this, 24));
		viewModel.alarmInfo.observe(this, new TrackEEventHandler(this, 25));
		viewModel.proximityMode.observe(this, new TrackEEventHandler(this, 26));
		viewModel.eventC.observe(this, new TrackEEventHandler(this, 27));
		viewModel.savedValue.observe(this, new TrackEEventHandler(this, 28));
		viewModel.pending.observe(this, new TrackEEventHandler(this, 1));
		viewModel.isSensorActive.observe(this, new TrackEEventHandler(this, 3));
		viewModel.isProximityNear.observe(this, new TrackEEventHandler(this, 4));
		viewModel.recordingStatus.observe(this, new TrackEEventHandler(this, 5));
		viewModel.loading.observe(this, new TrackEEventHandler(this, 6));
		viewModel.nameText.observe(this, new TrackEEventHandler(this, 7));
		viewModel.flagB.observe(this, new TrackEEventHandler(this, 8));
		viewModel.eventD.observe(this, new TrackEEventHandler(this, 9));
		viewModel.sequence.observe(this, new TrackEEventHandler(this, 10));
		Intent intent = getIntent();
		String deviceName = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME");
		// A missing extra gives -1. The byte cast keeps only the low eight bits, so a short of 200
		// arrives as -56.
		byte deviceIcon = (byte)intent.getShortExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ICON", (short)-1);
		short batteryLevel = intent.getShortExtra("com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", (short)0);
		boolean deviceMode = intent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_DEVICE_MODE", false);
		boolean charging = intent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_CHARGING", false);
		String deviceAddress = intent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
		// Stored before any session exists, so the screen shows the launching values even when
		// there is no address.
		viewModel.deviceIcon.setValue(deviceIcon);
		viewModel.deviceAddress.setValue(deviceAddress);
		viewModel.deviceName.setValue(deviceName);
		viewModel.batteryInfo.setValue(new BatteryInfo(batteryLevel, charging));
		viewModel.deviceMode.setValue(new DeviceMode(deviceMode));
		Recorder recorder = null;
		if (deviceAddress != null) {
			DeviceSession session = new DeviceSession(intent);
			session.listener = viewModel;
			// The listener is set first; the view model then takes over the state of the session's
			// device.
			viewModel.applySessionState(session.device);
			viewModel.session = session;
			// Reads back the address just stored. With no value, the recorder stays null, and that
			// null is still written to the view model and to the device connection.
			if (viewModel.deviceAddress.getValue() != null) {
				recorder = new Recorder((String) viewModel.deviceAddress.getValue(), new ModelCallback(4, viewModel));
			}
			viewModel.recorder = recorder;
			// The same recorder object serves as both the recorder and the monitor.
			viewModel.monitor = recorder;
			session.device.connection = recorder;
			Logger.debug(new Object[0]);
		} else {
			Logger.error(new Object[0]);
		}
		binding.iconButton.setOnClickListener(new ClickHandler(5, this));
		// A touch listener rather than a click listener, so the handler sees both presses and
		// releases.
		binding.recordButton.setOnTouchListener(new ClickHandler(6, this));
		binding.toggleButton.setOnCheckedChangeListener(new TrackEEventHandler(this, 20));
		// The long-press listener on the toggle exists only in debug mode.
		if (SyncEViewModel.isDebugMode()) {
			binding.toggleButton.setOnLongClickListener(new TrackELongClickListener(this));
		}
	}

	/** The icon chosen in the dialog the device icon opens goes to the device, which answers with it. */
	@Override
	public void onIconSelected(int icon) {
		((RecorderDevice) viewModel.device).writeDeviceIcon((byte) icon);
	}

	/**
	 * Only sets the result and does not finish the screen.
	 */
	public final void disconnect() {
		// The result is RESULT_CANCELED with this action and the device name, falling back to an
		// empty name when the view model has no name field.
		Intent intent = new Intent("intent.action.disconnect");
		String deviceName = viewModel.deviceName != null ? (String) viewModel.deviceName.getValue() : "";
		intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME", deviceName);
		setResult(RESULT_CANCELED, intent);
	}

	// Looks up a child view and fails the same way generated view bindings do.
	@SuppressWarnings("unchecked")
	private static <T extends View> T requireView(View root, int id) {
		// The cast is unchecked, so a view of the wrong type fails with ClassCastException at the
		// caller's assignment, not here.
		View found = ViewFinder.find(root, id);
		if (found == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
		}
		return (T) found;
	}
}
