package androidx.lifecycle;

/** MutableLiveData under its obfuscated name: g setValue, d getValue, e observe. */
public class y_2<T> extends MutableLiveData<T> {
    public y_2() {
    }

    public y_2(T value) {
        super(value);
    }

    public void g(T value) {
        setValue(value);
    }

    public T d() {
        return getValue();
    }

    public void e(LifecycleOwner owner, Observer<? super T> observer) {
        observe(owner, observer);
    }
}
