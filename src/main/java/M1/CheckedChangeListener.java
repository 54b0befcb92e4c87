package M1;

/** What TentacleToggleImageButton takes as its checked-change listener (an F1.TrackEListener). */
public interface CheckedChangeListener {
}
