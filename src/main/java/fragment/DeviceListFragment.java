/*
 * Builds a ListView whose adapter reads rows from a list that each refresh replaces wholesale from
 * DeviceDatabase. Every row is bound from the live TentacleDevice when one exists, and from the
 * stored record otherwise. The view model is fetched by class from the activity scope, so it is
 * shared with the host screen. Its recording, device and remove-dialog LiveData drive refreshes
 * and the removal prompt, and taps, long presses and record-button releases are sent back to it
 * with the entry's identifier.
 */
package fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.TentacleTimecode;
import com.garvaren.android.setup.view.RecordButtonView;

import java.util.ArrayList;
import java.util.Locale;

import adapter.DeviceListModel;
import core.DeviceDatabase;
import core.DeviceUtils;
import host.DeviceListHost;
import timecode.sync.DeviceDatabase.DeviceRecord;
import timecode.sync.FrameRate;

/**
 * The paired devices with their live state (timecode, frame rate, battery, green or red mode,
 * recording), refreshed whenever the screen's view model (class in the argument
 * "viewModelClassKey", a DeviceListModel, or the one its DeviceListHost names) signals. Tap: the device's screen; hold: remove it;
 * a Track E's record button toggles its recording.
 */
public class DeviceListFragment extends Fragment {
    /**
     * Assigned in onCreateView; onViewCreated and every row listener rely on it being set by then.
     */
    private DeviceListModel viewModel;
    /**
     * refresh replaces this field rather than mutating the list, and the adapter reads the field
     * on each call, so it always sees the latest list.
     */
    private ArrayList<DeviceRecord> entries = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Added without arguments (V3's list screen), the host names the view model.
        Class<? extends ViewModel> viewModelClass = getArguments() == null ? ((DeviceListHost) requireActivity()).getListModelClass()
                : (Class<? extends ViewModel>) requireArguments().getSerializable("viewModelClassKey");
        // The cast requires the chosen class to be a DeviceListModel, or a ClassCastException is
        // thrown.
        viewModel = (DeviceListModel) new ViewModelProvider(requireActivity()).get(viewModelClass);
        ListView list = (ListView) inflater.inflate(R.layout.fragment_device_list, container, false);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions double as ids, so ids are not stable across refreshes.
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Recycled rows are rebound in full, so bindRow must set every view and every
                // listener each time or stale values from another device remain.
                return bindRow(row != null ? row : inflater.inflate(R.layout.list_item_device, parent, false), entries.get(position));
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewModel.getRecordingActiveLive().observe(getViewLifecycleOwner(), refresh -> {
            // Only a true signal refreshes the list; false is ignored.
            if (refresh) {
                refresh();
            }
        });
        // Any change to the device list refreshes. The emitted list itself is ignored because rows
        // are read from DeviceDatabase.
        viewModel.getDevicesLive().observe(getViewLifecycleOwner(), devices -> refresh());
        // Each emitted record opens a removal prompt for that record.
        viewModel.getRemoveDialogDeviceLive().observe(getViewLifecycleOwner(), this::showRemoveDialog);
        // Fills the list immediately instead of waiting for the first emission.
        refresh();
    }

    private void refresh() {
        // Rows reflect the database at the moment of this call, and nothing re-reads it until the
        // next refresh.
        entries = DeviceDatabase.getInstance().getEntries();
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    private View bindRow(View row, DeviceRecord entry) {
        // device is null when the record has no live device, and advertisement is then null as
        // well, so the stored name is used.
        TentacleDevice device = DeviceDatabase.getDeviceForEntry(entry);
        TentacleAdvertisement advertisement = device == null ? null : device.getAdvertisement();
        TextView name = row.findViewById(R.id.deviceName);
        TextView details = row.findViewById(R.id.deviceDetails);
        RecordButtonView recordButton = row.findViewById(R.id.recordButton);
        name.setText(advertisement == null ? entry.name : advertisement.getName());
        // Only type 2 shows a record button; every other type hides it.
        recordButton.setVisibility(entry.type == 2 ? View.VISIBLE : View.GONE);
        // A missing advertisement, or a device that DeviceUtils.hasDisappeared reports, shows the
        // not-in-range text in grey. The record button keeps whatever state it had.
        if (advertisement == null || DeviceUtils.hasDisappeared(device)) {
            details.setText(R.string.device_list_not_in_range);
            name.setTextColor(requireContext().getColor(R.color.inactiveGrey));
        } else {
            TentacleTimecode timecode = device.getTimecode();
            // A device counts as recording only if it is type 2 and reports state 4, the same
            // number DisplayUtils labels as recording.
            boolean recording = entry.type == 2 && advertisement.getDeviceStateTrackE() == 4;
            // For example, 10:05:30 frame 12 with drop frame and 80 % battery gives "10:05:30;12
            // <rate>  80%". Non-drop uses ':' before the frame, and Locale.ENGLISH keeps the
            // digits ASCII.
            details.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d%s%02d  %s  %d%%%s", timecode.getHour(),
                    timecode.getMinute(), timecode.getSecond(), advertisement.isDropFrame() ? ";" : ":", timecode.getFrame(),
                    new FrameRate(advertisement.getFrameRateInt(), advertisement.isNtsc(), advertisement.isDropFrame()),
                    advertisement.getBattery(), recording ? "  " + getString(R.string.device_list_recording) : ""));
            name.setTextColor(requireContext().getColor(advertisement.isGreenMode() ? R.color.tentacleGreen : R.color.modeRed));
            // A button that is mid-transition and already shows the reported state is left alone,
            // so its animation is not cut short. In every other case the reported state is
            // applied.
            if (!recordButton.isTransitioning() || recordButton.isRecording() != recording) {
                recordButton.setRecording(recording);
            }
        }
        // Listeners are reassigned on every bind, so a recycled row always acts on its current
        // entry's identifier.
        row.setOnClickListener(view -> viewModel.onItemTap(view, entry.identifier));
        row.setOnLongClickListener(view -> {
            viewModel.onShowRemoveDialog(view, entry.identifier);
            return true;
        });
        // Every touch is consumed and the action happens only on release, so the button's own
        // click handling never runs. The toggle fires even if the finger has slid off the button.
        recordButton.setOnTouchListener((button, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                viewModel.onRecordToggle((RecordButtonView) button, entry.identifier);
            }
            return true;
        });
        return row;
    }

    private void showRemoveDialog(DeviceRecord entry) {
        // The device is removed only through the positive button; Cancel leaves it in place.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.device_list_activity_remove_dialog_title, entry.name))
                .setMessage(R.string.dialog_remove_device_message)
                .setPositiveButton(R.string.dialog_remove_device_remove_button, (dialog, which) -> viewModel.onRemoveConfirmed(entry))
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .show();
    }
}
