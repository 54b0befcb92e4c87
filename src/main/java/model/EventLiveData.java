package model;

/**
 * A LiveData for one-off events (a toast, a dialog): each value is delivered once.
 */
public class EventLiveData<T> extends SingleLiveEvent<T> {
}
