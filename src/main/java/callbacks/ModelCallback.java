/*
 * Forwards an L2CAP monitoring link's reports to a Track E view model. State changes go to both
 * pending and proximityMode, the bitrate goes to savedValue, and the remaining reports are only
 * logged.
 */
package callbacks;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivityViewModel;

import device.L2capConnection;
import logging.Logger;

/**
 * The audio monitoring link's reports to a model, by kind: 4 the Track E view model (pending: the
 * link's state 0 closed, 1 opening, 2 open, also as proximityMode: the sensor opens a closed link and
 * closes an open one; savedValue: the bitrate streamed at).
 */
public class ModelCallback implements L2capConnection.Listener {
    private final int kind;
    private final TrackEActivityViewModel model;

    public ModelCallback(int kind, Object model) {
        this.kind = kind;
        // Cast at construction, so a model of the wrong type fails here rather than at the first
        // report.
        this.model = (TrackEActivityViewModel) model;
    }

    @Override
    public void onL2capStateChanged(int state) {
        // setValue must run on the main thread, so the link has to call these methods there.
        model.pending.setValue(state);
        model.proximityMode.setValue(state);
    }

    @Override
    public void onStartBitrateChanged(int bitrate) {
        model.savedValue.setValue(bitrate);
    }

    @Override
    public void onBufferUnderrunsChanged(int underruns) {
        // Logs the kind together with the count.
        Logger.w("monitoring warning", kind, underruns);
    }

    @Override
    public void onConnectionEstablished(int value) {
        Logger.d("monitoring underruns", value);
    }

    @Override
    public void onMonitoringWarning(int warning) {
        Logger.w("monitoring", warning);
    }
}
