package state;

/** Constructed (and dropped) by the Track E view model; holds nothing. */
public class StateStore {
}
