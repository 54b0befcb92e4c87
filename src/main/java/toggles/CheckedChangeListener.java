package toggles;

/** What TentacleToggleImageButton takes as its checked-change listener (a listeners.TrackEListener). */
public interface CheckedChangeListener {
}
