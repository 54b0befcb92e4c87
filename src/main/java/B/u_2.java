package B;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

/** Obfuscated name of ViewModelProvider (V3): {@code h(Class)} is get. */
public class u_2 extends ViewModelProvider {
    public u_2(ViewModelStoreOwner owner) {
        super(owner);
    }

    public <T extends androidx.lifecycle.ViewModel> T h(Class<T> modelClass) {
        return get(modelClass);
    }
}
