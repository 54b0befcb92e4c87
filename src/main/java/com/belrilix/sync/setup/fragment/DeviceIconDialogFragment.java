/*
 * Presents the icon grid in an AlertDialog. The adapter serves a fixed drawable list, capped by
 * the optional iconTypes argument, and onCreateDialog wires the tap handler. The public bleManager
 * field is read only at tap time, so the caller may set it after newInstance and after show, as
 * long as it is set before the user taps.
 */
package com.belrilix.sync.setup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.keys.SyncBleManager;

import com.belrilix.sync.setup.R;

/**
 * Grid of icons. Tapping one writes its position to the device through bleManager, or,
 * without one, hands it to the hosting activity as a Listener (V2's device screens).
 */
public class DeviceIconDialogFragment extends DialogFragment {

    /** A host that takes the chosen icon (its position, the DeviceModel ordinal) itself. */
    public interface Listener {
        /**
         * Receives the zero-based grid position, the same value that would otherwise be written as
         * the payload byte.
         */
        void onIconSelected(int position);
    }

    private View dialogView = null;

    /**
     * Must be set before a tap unless the host is a Listener. While neither is there, a tap
     * neither writes nor closes the dialog.
     */
    public SyncBleManager bleManager;

    /**
     * Always attaches an arguments bundle, so the other factory can put into it and getCount can
     * read it without a null check.
     */
    public static DeviceIconDialogFragment newInstance() {
        DeviceIconDialogFragment fragment = new DeviceIconDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /** Offers the first iconTypes icons (device.DeviceInfo.ICON_TYPES: all). */
    public static DeviceIconDialogFragment newInstance(int iconTypes) {
        DeviceIconDialogFragment fragment = newInstance();
        // Kept in arguments, so a dialog the system recreates keeps the same cap.
        fragment.getArguments().putInt("iconTypes", iconTypes);
        return fragment;
    }

    private class DeviceIconAdapter extends BaseAdapter {
        private Context context;
        /**
         * Index i is sent or reported as i, so reordering or inserting entries changes what every
         * later position means. The 38 entries give positions 0 to 37.
         */
        private Integer[] iconResIds = {
                R.drawable.render_top_red,
                R.drawable.render_top_orange,
                R.drawable.render_top_yellow,
                R.drawable.render_top_green,
                R.drawable.render_top_turkis,
                R.drawable.render_top_blue,
                R.drawable.render_top_purple,
                R.drawable.render_top_white,
                R.drawable.render_top_black,
                R.drawable.device_icon_arri_alexa,
                R.drawable.device_icon_arri_alexa_mini,
                R.drawable.device_icon_arri_sr3,
                R.drawable.device_icon_blackmagic_cinema_camera,
                R.drawable.device_icon_blackmagic_cinema_pocket,
                R.drawable.device_icon_blackmagic_mini_ursa_pro,
                R.drawable.device_icon_canon_5d,
                R.drawable.device_icon_canon_c300,
                R.drawable.device_icon_denecke_ts3,
                R.drawable.device_icon_gopro_4,
                R.drawable.device_icon_iphone,
                R.drawable.device_icon_panasonic_dxv200,
                R.drawable.device_icon_panasonic_gh4,
                R.drawable.device_icon_red_dragon,
                R.drawable.device_icon_sony_alpha_7s,
                R.drawable.device_icon_sony_f55,
                R.drawable.device_icon_sony_fs7,
                R.drawable.device_icon_sony_pdw700,
                R.drawable.device_icon_sounddevices_633,
                R.drawable.device_icon_sounddevices_774t,
                R.drawable.device_icon_sounddevices_788t,
                R.drawable.device_icon_sounddevices_mixpre3,
                R.drawable.device_icon_sounddevices_mixpre6,
                R.drawable.device_icon_sounddevices_tascam_dr70,
                R.drawable.device_icon_sounddevices_tascam_hsp82,
                R.drawable.device_icon_zoom_f4,
                R.drawable.device_icon_zoom_f8,
                R.drawable.device_icon_zoom_h4n,
                R.drawable.device_icon_zoom_h6,
        };

        public DeviceIconAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            // Takes the smaller of the list length and iconTypes, and defaults to the full length.
            // For example, iconTypes 9 shows positions 0 to 8, while 50 still shows all 38.
            return Math.min(iconResIds.length, getArguments().getInt("iconTypes", iconResIds.length));
        }

        /**
         * The tap handler uses only the position, so no item object or stable id is needed.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(context);
                // GridView.LayoutParams takes raw pixels, so cells are 180 x 180 px on every
                // screen density.
                imageView.setLayoutParams(new GridView.LayoutParams(180, 180));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            // Set on every call, recycled or not, so a reused view never keeps another position's
            // icon.
            imageView.setImageResource(iconResIds[position]);
            return imageView;
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DeviceIconAdapter adapter = new DeviceIconAdapter(getActivity());

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Device Icon");

        dialogView = View.inflate(getActivity(), R.layout.fragment_device_icon, null);
        final GridView deviceIconGridView = (GridView) dialogView.findViewById(R.id.device_icon_grid_view);
        deviceIconGridView.setAdapter(adapter);

        builder.setView(dialogView);

        deviceIconGridView.setOnItemClickListener((parent, view, position, id) -> {
            byte[] payload = new byte[1];
            // With 38 icons, positions 0 to 37 fit in a byte unchanged.
            payload[0] = (byte) position;

            // bleManager takes precedence; a Listener host is asked only when bleManager is null.
            if(bleManager != null) {
                bleManager.writeDeviceIcon(payload);
                dismiss();
            } else if (getActivity() instanceof Listener) {
                ((Listener) getActivity()).onIconSelected(position);
                dismiss();
            }
        });

        // Cancel only closes the dialog; nothing is written or reported.
        builder.setNegativeButton("Cancel", (dialog, id) -> dismiss());

        // Create the AlertDialog from Builder
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows its dialog in onStart, so the button exists only after
        // super.onStart.
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
    }
}
