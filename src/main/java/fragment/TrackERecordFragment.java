/*
 * Connects the record tab's views to the shared TrackEActivityViewModel. The button only asks the
 * view model to toggle. The observed recording state, not the tap, switches the button image and
 * the waveform's recording mode. Waveform samples, elapsed time and file name arrive as LiveData
 * and go straight into their views.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.WaveformView;
import com.garvaren.android.setup.viewmodel.TrackEActivityViewModel;

import java.util.Locale;

/**
 * The Track E screen's record tab: waveform of the input, recording time and file name, record /
 * stop button.
 */
public class TrackERecordFragment extends Fragment {

    public TrackERecordFragment() {
        super(R.layout.fragment_track_e_record);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TrackEActivityViewModel viewModel = new ViewModelProvider(requireActivity()).get(TrackEActivityViewModel.class);
        WaveformView waveform = view.findViewById(R.id.waveform);
        TextView time = view.findViewById(R.id.recordingTime);
        TextView filename = view.findViewById(R.id.recordingFilename);
        ImageButton record = view.findViewById(R.id.recordButton);
        // Nothing changes locally on a tap; the image flips only when getRecordingState emits.
        record.setOnClickListener(v -> viewModel.toggleRecord());
        viewModel.getWaveform().observe(getViewLifecycleOwner(), waveform::addSample);
        viewModel.getRecordingState().observe(getViewLifecycleOwner(), recording -> {
            record.setImageResource(recording ? R.drawable.icon_record_button_stop : R.drawable.icon_record_button_record);
            waveform.setRecording(recording);
        });
        // Formats seconds as h:m:s: 3725 gives 01:02:05. Hours are not wrapped, so 100 hours shows
        // as 100, and Locale.ROOT keeps the digits ASCII.
        viewModel.getRecordingTime().observe(getViewLifecycleOwner(), seconds -> time.setText(String.format(Locale.ROOT,
                "%02d:%02d:%02d", (int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60))));
        viewModel.getRecordingFilename().observe(getViewLifecycleOwner(), filename::setText);
    }
}
