/*
 * Wires the playback tab's views to the activity-scoped TrackEActivityViewModel. Buttons and the
 * seek bar send commands, and observers write the percentage, file name and mode back into the
 * views. Because the bar sends only on release, progress updates during playback never trigger
 * seeks. onPause turns playback off when the tab goes away, unless recording is running.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.viewmodel.TrackEActivityViewModel;

import model.PlaybackState;

/**
 * The Track E screen's playback tab: file name, position (0..100 %, drag to seek), play / stop,
 * pause / resume and the playback mode (backwards). Leaving the tab leaves playback.
 */
public class TrackEPlaybackFragment extends Fragment {

    public TrackEPlaybackFragment() {
        // Passing the layout to Fragment's constructor lets Fragment inflate it, so no
        // onCreateView is needed.
        super(R.layout.fragment_track_e_playback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TrackEActivityViewModel viewModel = new ViewModelProvider(requireActivity()).get(TrackEActivityViewModel.class);
        TextView filename = view.findViewById(R.id.playbackFilename);
        SeekBar position = view.findViewById(R.id.playbackPosition);
        view.findViewById(R.id.playButton).setOnClickListener(v -> viewModel.togglePlayback());
        view.findViewById(R.id.pauseButton).setOnClickListener(v -> {
            // A null state, before any is reported, counts as not playing, so the button starts
            // playback.
            PlaybackState state = viewModel.getPlaybackState().getValue();
            if (state != null && state.isPlaying()) {
                viewModel.pausePlayback();
            } else {
                viewModel.startPlayback();
            }
        });
        // Only a release sends a value; setProgress calls from the observer below never reach the
        // setter.
        TrackESettingsFragment.onRelease(position, viewModel::setPlaybackPositionPercent);
        viewModel.getPlaybackPercentage().observe(getViewLifecycleOwner(), position::setProgress);
        viewModel.getPlaybackFilename().observe(getViewLifecycleOwner(), filename::setText);
        CheckBox mode = view.findViewById(R.id.playbackMode);
        // A click listener is used rather than a checked-change listener, so setChecked from the
        // observer never sends a command back.
        mode.setOnClickListener(v -> {
            if (mode.isChecked()) {
                viewModel.setPlaybackModeOn();
            } else {
                viewModel.setPlaybackModeOff();
            }
        });
        // Mode 1 checks the box; any other mode number unchecks it.
        viewModel.getPlaybackState().observe(getViewLifecycleOwner(), state -> mode.setChecked(state.getMode() == 1));
    }

    /** The tab is paused when another tab is shown or the screen is left. */
    @Override
    public void onPause() {
        super.onPause();
        // Looked up again rather than stored, which returns the same activity-scoped instance.
        TrackEActivityViewModel viewModel = new ViewModelProvider(requireActivity()).get(TrackEActivityViewModel.class);
        PlaybackState state = viewModel.getPlaybackState().getValue();
        // Only states 1 and 2 are turned off, and never while recording is reported as true; a
        // null recording value counts as not recording.
        if (state != null && (state.getState() == 1 || state.getState() == 2) && !Boolean.TRUE.equals(viewModel.getRecordingState().getValue())) {
            viewModel.disablePlayback();
        }
    }
}
