/*
 * Wraps either an androidx ViewModelProvider bound to a store owner, or three view references held
 * as untyped public fields. Which constructor ran decides which use works, since each one fills
 * only its own fields.
 */
package common;

import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Two roles under one name: the view-model provider of a screen (ScreenProvider(owner).get), and
 * the binding of the device list's toolbar (its settings icon, container and Toolbar).
 */
public class ScreenProvider {
    /**
     * Held as Object, so callers cast them back to ImageView, ConstraintLayout and Toolbar; set
     * only by the three-view constructor and null after the owner constructor.
     */
    public Object imageView;
    public Object container;
    public Object toolbar;
    private ViewModelProvider provider;

    public ScreenProvider(ViewModelStoreOwner owner) {
        provider = new ViewModelProvider(owner);
    }

    public ScreenProvider(ImageView imageView, ConstraintLayout container, Toolbar toolbar) {
        this.imageView = imageView;
        this.container = container;
        this.toolbar = toolbar;
    }

    /**
     * Requires the owner constructor, the only place provider is assigned; returns the owner's
     * existing instance of modelClass or creates and stores one.
     */
    public ViewModel get(Class<? extends ViewModel> modelClass) {
        return provider.get(modelClass);
    }
}
