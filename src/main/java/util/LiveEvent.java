package util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.y_2;

/** A one-off event (as model.SingleLiveEvent): each value set is delivered once. */
public class LiveEvent extends y_2<Object> {
    private boolean pending;

    @Override
    public void observe(LifecycleOwner owner, Observer<? super Object> observer) {
        super.observe(owner, value -> {
            if (pending) {
                pending = false;
                observer.onChanged(value);
            }
        });
    }

    @Override
    public void setValue(Object value) {
        pending = true;
        super.setValue(value);
    }
}
