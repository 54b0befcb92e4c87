/*
 * Builds the device list screen around a CoordinatorLayout root. It checks and binds the add
 * button, a bottom sheet of six action buttons, a toolbar and a USB banner, then takes the sheet's
 * BottomSheetBehavior and its peek height. A shared view model is observed through numbered
 * DeviceListObserver instances. Three DelayedRunner tasks, the click and touch listeners, and two
 * of the activity result launchers all call back into this activity. The list itself is a
 * DeviceListFragment added only on first creation, while setButtonTextVisibility and
 * setToolbarTitleAndColor change the sheet button labels and the toolbar.
 */
package com.garvaren.android.setup.ui.deviceList;

import common.ScreenProvider;

import databinding.ActivityDeviceListV3Binding;

import databinding.BottomSheetBinding;

import devicelist.DeviceListClickListener;
import devicelist.DeviceListObserver;
import devicelist.DeviceListTask;
import devicelist.DeviceListTouchListener;
import devicelist.SheetStateCallback;

import host.DeviceListHost;

import listing.DeviceListView;

import pager.IndexedCallback;

import util.DelayedRunner;

import fragment.DeviceListFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.R;
import com.garvaren.android.setup.view.ImageTextButton;

public class DeviceListActivity extends AppCompatActivity implements DeviceListHost {
	public static final int DEFAULT_VALUE = 0;
	public DeviceListView listBinding;
	public BottomSheetBehavior bottomSheetBehavior;
	/**
	 * Copied from the sheet's behavior in onCreate before the sheet callback is attached, so it
	 * holds the peek height the layout gives.
	 */
	public int peekHeight = 0;
	public DeviceListActivityViewModel viewModel;
	public ActivityDeviceListV3Binding activityBinding;
	public ActivityResultLauncher<Intent> enableBluetoothLauncher;
	public ActivityResultLauncher<Intent> locationPermissionLauncher;
	public ActivityResultLauncher<Intent> scanPermissionLauncher;

	public DelayedRunner stopDelayRunner;
	public DelayedRunner scanDelayRunner;
	public DelayedRunner startupDelayRunner;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with no parent. The root is later cast to CoordinatorLayout, which the bottom
		// sheet lookup below depends on.
		View view = getLayoutInflater().inflate(R.layout.activity_device_list_v3, null, false);
		Button button = requireView(view, R.id.add_device_button);
		View sheetView = requireView(view, R.id.bottom_sheet);
		LinearLayout sheetLayout = (LinearLayout) sheetView;
		// Views like this are checked only so a layout that lacks them fails early; they are not
		// kept.
		requireView(sheetView, R.id.bottom_sheet_handle);
		// The sheet's LinearLayout is passed twice, as the binding's root and as its sheet, and
		// both are used separately below.
		BottomSheetBinding sheetBinding = new BottomSheetBinding(sheetLayout, sheetLayout,
			(ImageTextButton) requireView(sheetView, R.id.sheet_reset_button),
			(ImageTextButton) requireView(sheetView, R.id.sheet_sync_button),
			(ImageTextButton) requireView(sheetView, R.id.sheet_set_all_button),
			(ImageTextButton) requireView(sheetView, R.id.sheet_record_button),
			(ImageTextButton) requireView(sheetView, R.id.sheet_wireless_sync_button),
			(ImageTextButton) requireView(sheetView, R.id.sheet_stop_recording_button));
		requireView(view, R.id.content_column);
		requireView(view, R.id.list_divider);
		requireView(view, R.id.add_device_row);
		View toolbarView = requireView(view, R.id.toolbar_container);
		// This ScreenProvider is built from views and serves as the toolbar binding, unlike the
		// one built from the activity to obtain the view model.
		ScreenProvider toolbarBinding = new ScreenProvider(
			(ImageView) requireView(toolbarView, R.id.settings_icon),
			(ConstraintLayout) toolbarView,
			(Toolbar) requireView(toolbarView, R.id.toolbar_v3));
		View bannerView = requireView(view, R.id.usb_banner);
		requireView(bannerView, R.id.usb_banner_title);
		CardView bannerCard = (CardView) bannerView;
		requireView(bannerView, R.id.usb_banner_open);
		CoordinatorLayout root = (CoordinatorLayout) view;
		activityBinding = new ActivityDeviceListV3Binding(root, button, sheetBinding, toolbarBinding, bannerCard, 3);
		setContentView(root);
		// Obtained before the rest of the setup because the banner visibility next depends on it.
		// GONE, not INVISIBLE, means a hidden banner takes no space.
		viewModel = (DeviceListActivityViewModel) new ScreenProvider(this).get(DeviceListActivityViewModel.class);
		((CardView) activityBinding.banner).setVisibility(
			viewModel.hasUsbTentacle() ? View.VISIBLE : View.GONE);
		listBinding = new DeviceListView(this, (CoordinatorLayout) activityBinding.root);
		// Labels start INVISIBLE, so the sheet buttons keep their size while their text is hidden.
		setButtonTextVisibility(View.INVISIBLE);
		LinearLayout sheet = (LinearLayout) ((BottomSheetBinding) activityBinding.bottomSheet).sheet;
		// Same checks and messages as BottomSheetBehavior.from: the sheet must sit directly in a
		// CoordinatorLayout and carry a BottomSheetBehavior, or onCreate fails with
		// IllegalArgumentException.
		if (sheet.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheet.getLayoutParams();
			CoordinatorLayout.Behavior behavior = params.getBehavior();
			if (behavior instanceof BottomSheetBehavior) {
				bottomSheetBehavior = (BottomSheetBehavior) behavior;
				peekHeight = bottomSheetBehavior.getPeekHeight();
				bottomSheetBehavior.addBottomSheetCallback(new SheetStateCallback(this));
			} else {
				throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
			}
		} else {
			throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
		}
		// The observers below get values only while the activity is started and are removed when
		// it is destroyed.
		getLifecycle().addObserver(viewModel);
		viewModel.busyState.observe(this, new DeviceListObserver(this, 0));
		viewModel.standaloneVisible.observe(this, new DeviceListObserver(this, 10));
		viewModel.usbConnected.observe(this, new DeviceListObserver(this, 11));
		viewModel.devicesFound.observe(this, new DeviceListObserver(this, 12));
		viewModel.setAllVisible.observe(this, new DeviceListObserver(this, 13));
		viewModel.syncVisible.observe(this, new DeviceListObserver(this, 14));
		viewModel.resetVisible.observe(this, new DeviceListObserver(this, 15));
		viewModel.toastEvent.observe(this, new DeviceListObserver(this, 16));
		viewModel.dialogEvent.observe(this, new DeviceListObserver(this, 17));
		viewModel.errorState.observe(this, new DeviceListObserver(this, 19));
		viewModel.navigateEvent.observe(this, new DeviceListObserver(this, 1));
		viewModel.refreshEvent.observe(this, new DeviceListObserver(this, 2));
		viewModel.promptEvent.observe(this, new DeviceListObserver(this, 3));
		viewModel.devices.observe(this, new DeviceListObserver(this, 4));
		viewModel.recordEvent.observe(this, new DeviceListObserver(this, 5));
		viewModel.connectEvent.observe(this, new DeviceListObserver(this, 6));
		viewModel.disconnectEvent.observe(this, new DeviceListObserver(this, 8));
		viewModel.warningEvent.observe(this, new DeviceListObserver(this, 9));
		// Each runner wraps a DeviceListTask bound to this activity. The scan runner gets an
		// explicit 400 delay, and the other two use DelayedRunner's own default.
		scanDelayRunner = new DelayedRunner(new DeviceListTask(this, 0), 400L);
		startupDelayRunner = new DelayedRunner(new DeviceListTask(this, 1));
		stopDelayRunner = new DelayedRunner(new DeviceListTask(this, 2));
		((ImageView) ((ScreenProvider) activityBinding.toolbar).imageView).setOnClickListener(new DeviceListClickListener(this, 0));
		((Button) activityBinding.addDeviceButton).setOnClickListener(new DeviceListClickListener(this, 1));
		((LinearLayout) ((BottomSheetBinding) activityBinding.bottomSheet).root).setOnClickListener(new DeviceListClickListener(this, 2));
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).stopRecordingButton).setOnClickListener(new DeviceListClickListener(this, 3));
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).resetButton).setOnClickListener(new DeviceListClickListener(this, 4));
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).wirelessSyncButton).setOnClickListener(new DeviceListClickListener(this, 5));
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).setAllButton).setOnClickListener(new DeviceListClickListener(this, 6));
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).syncButton).setOnTouchListener(new DeviceListTouchListener(this, 0));
		((CardView) activityBinding.banner).setOnTouchListener(new DeviceListTouchListener(this, 1));
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).recordButton).setOnTouchListener(new DeviceListTouchListener(this, 2));
		// Launchers must be registered while the activity is being created, before it starts, or
		// registerForActivityResult throws IllegalStateException. The Bluetooth launcher's
		// callback holds no reference to this activity.
		enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new IndexedCallback(3));
		locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DeviceListObserver(this, 7));
		scanPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DeviceListObserver(this, 18));
		// Runs only on first creation. After recreation, the fragment manager restores the
		// fragment itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Lets the fragment manager reorder and merge the operations within this transaction.
			ft.setReorderingAllowed(true);
			ft.add(R.id.fragment_content, DeviceListFragment.class, null);
			ft.commit();
		}
	}

	/**
	 * Applies one visibility to the labels of all six sheet buttons; onCreate calls it with
	 * INVISIBLE.
	 */
	public final void setButtonTextVisibility(int visibility) {
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).stopRecordingButton).setTextVisibility(visibility);
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).syncButton).setTextVisibility(visibility);
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).resetButton).setTextVisibility(visibility);
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).wirelessSyncButton).setTextVisibility(visibility);
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).setAllButton).setTextVisibility(visibility);
		((ImageTextButton) ((BottomSheetBinding) activityBinding.bottomSheet).recordButton).setTextVisibility(visibility);
	}

	/**
	 * colorAttr is passed with this activity to App.resolveThemeColor, and the color it returns
	 * fills the toolbar container behind the title.
	 */
	public final void setToolbarTitleAndColor(String title, int colorAttr) {
		((Toolbar) ((ScreenProvider) activityBinding.toolbar).toolbar).setTitle(title);
		((ConstraintLayout) ((ScreenProvider) activityBinding.toolbar).container).setBackgroundColor(App.resolveThemeColor(this, colorAttr));
	}

	/** The list fragment works on V2's list model (taps, holds, record buttons, refresh). */
	@Override
	public Class<? extends ViewModel> getListModelClass() {
		// Fully qualified because the plain name DeviceListActivityViewModel in this file means
		// this package's class, which types the activity's own view model field.
		return com.garvaren.android.setup.viewmodel.DeviceListActivityViewModel.class;
	}

	// Looks up a child view and fails the same way generated view bindings do.
	@SuppressWarnings("unchecked")
	private static <T extends View> T requireView(View root, int id) {
		// findChildViewById searches only below root, never root itself, and returns null when
		// root is not a ViewGroup.
		View found = ViewBindings.findChildViewById(root, id);
		if (found == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
		}
		return (T) found;
	}
}
