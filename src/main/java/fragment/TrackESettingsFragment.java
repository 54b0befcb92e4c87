/*
 * Binds the settings tab to the activity-scoped TrackEActivityViewModel in both directions.
 * Controls send each change to the view model, and observers write back the values the device
 * reports, so the views show the confirmed state rather than the user's input. Seek bars send only
 * on release, through onRelease, which the playback tab reuses, so the observers' setProgress
 * calls never loop back into commands. Button groups send the chosen index as a byte.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.view.MultiButton;
import com.garvaren.android.setup.viewmodel.TrackEActivityViewModel;

import java.util.function.IntConsumer;

/**
 * The Track E screen's settings tab: recording gain, headphone volume and LED brightness (0..100 %),
 * input, pre-amp, sensitivity, headphone source, user switch, low cut, limiter, name, reset. Each
 * shows what the device reports back.
 */
public class TrackESettingsFragment extends Fragment {

    public TrackESettingsFragment() {
        super(R.layout.fragment_track_e_settings);
    }

    /** Calls the setter with the percentage when the user lets go of the bar. */
    static void onRelease(SeekBar bar, IntConsumer setter) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The position is read at release, so only the final value is sent.
                setter.accept(seekBar.getProgress());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TrackEActivityViewModel viewModel = new ViewModelProvider(requireActivity()).get(TrackEActivityViewModel.class);
        TextView gainText = view.findViewById(R.id.gainText);
        SeekBar gain = view.findViewById(R.id.gainSeekBar);
        TextView headphoneText = view.findViewById(R.id.headphoneText);
        SeekBar headphone = view.findViewById(R.id.headphoneSeekBar);
        MultiButton inputMode = view.findViewById(R.id.inputModeButtons);
        MultiButton sensitivity = view.findViewById(R.id.sensitivityButtons);
        MultiButton outputRoute = view.findViewById(R.id.outputRouteButtons);
        MultiButton lowCut = view.findViewById(R.id.lowCutButtons);
        MultiButton limiter = view.findViewById(R.id.limiterButtons);
        EditText name = view.findViewById(R.id.nameEdit);

        // Gain goes out as the bar's percentage; the observer below maps the device's range back
        // onto the bar.
        onRelease(gain, viewModel::setRecordingGainPercentage);
        onRelease(headphone, viewModel::setHeadphoneVolume);
        onRelease(view.findViewById(R.id.ledSeekBar), viewModel::setLedBrightnessLimit);
        // The button index is sent as a byte, so the order of the buttons in the layout decides
        // the code that is sent.
        inputMode.setOnClickListener((v, i) -> viewModel.setInputMode((byte) i));
        ((MultiButton) view.findViewById(R.id.preAmpButtons)).setOnClickListener((v, i) -> viewModel.setPreAmpLevel((byte) i));
        sensitivity.setOnClickListener((v, i) -> viewModel.setSensitivity((byte) i));
        outputRoute.setOnClickListener((v, i) -> viewModel.setOutputRoute((byte) i));
        ((MultiButton) view.findViewById(R.id.userSwitchButtons)).setOnClickListener((v, i) -> viewModel.setUserSwitchAssignment((byte) i));
        lowCut.setOnClickListener((v, i) -> viewModel.setLowCut((byte) i));
        limiter.setOnClickListener((v, i) -> viewModel.setLimiter((byte) i));
        view.findViewById(R.id.renameButton).setOnClickListener(v ->
                viewModel.setDeviceName(viewModel.truncateDeviceName(name.getText().toString())));
        view.findViewById(R.id.resetButton).setOnClickListener(v -> viewModel.resetDevice());

        viewModel.getRecordingGain().observe(getViewLifecycleOwner(), value -> {
            gainText.setText(getString(R.string.track_e_settings_gain, value.getGain()));
            // Places the gain by its position within min..max: a gain of -10 in a range of -20..20
            // gives 25.
            gain.setProgress(Math.round((value.getGain() - value.getMin()) / (value.getMax() - value.getMin()) * 100));
        });
        viewModel.getHeadphoneVolume().observe(getViewLifecycleOwner(), dB -> {
            headphoneText.setText(getString(R.string.track_e_settings_headphone, dB));
            // The bar gets dbToPercent of the value, while the text shows the dB value itself.
            headphone.setProgress(Math.round(TrackEActivityViewModel.dbToPercent(dB)));
        });
        viewModel.getInputModeButton().observe(getViewLifecycleOwner(), inputMode::setState);
        // Sensitivity marks an active button, whereas the other groups take a state.
        viewModel.getSensitivity().observe(getViewLifecycleOwner(), sensitivity::setActivatedButton);
        viewModel.getOutputRouteButton().observe(getViewLifecycleOwner(), outputRoute::setState);
        viewModel.getLowCutButton().observe(getViewLifecycleOwner(), lowCut::setState);
        viewModel.getLimiterButton().observe(getViewLifecycleOwner(), limiter::setState);
        // Each reported name replaces the field's text, including any edit the user has not sent
        // yet.
        viewModel.getDeviceName().observe(getViewLifecycleOwner(), name::setText);
    }
}
