package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrilix.sync.setup.R;

import display.DisplayUtils;

/**
 * Grid of the device icons; a tap hands the icon's index to the host activity (Listener) and
 * closes the dialog.
 */
public class DeviceIconDialog extends DialogFragment {

    public interface Listener {
        void onDeviceIconSelected(int icon);
    }

    public static DeviceIconDialog newInstance(int iconCount) {
        DeviceIconDialog dialog = new DeviceIconDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("iconCount", iconCount);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = requireArguments().getInt("iconCount");
        GridView grid = (GridView) View.inflate(requireContext(), R.layout.fragment_device_icon, null);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
                image.setLayoutParams(new GridView.LayoutParams(144, 144));
                image.setImageResource(DisplayUtils.getDeviceIcon((byte) position, 0));
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            ((Listener) requireActivity()).onDeviceIconSelected(position);
            dismiss();
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.device_icon_dialog_title)
                .setView(grid)
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .create();
    }
}
