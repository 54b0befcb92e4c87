/*
 * Delivers each set value at most once. Every observer is wrapped in a check of a pending flag
 * that setValue raises and the first delivery clears.
 */
package model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

/**
 * A LiveData for one-off events (show a dialog, launch a screen): each value set is delivered
 * once, not again when an observer comes back (e.g. after a rotation).
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    private boolean pending;

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, value -> {
            if (pending) {
                pending = false;
                observer.onChanged(value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        // The flag is raised before super.setValue, whose dispatch runs the wrappers and clears
        // it; a value replayed to a re-attached observer then finds the flag false and is dropped.
        pending = true;
        super.setValue(value);
    }
}
