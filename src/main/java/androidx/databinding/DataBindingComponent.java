package androidx.databinding;

/** The binding component the data-binding compiler writes for an app; this one has no instance binding adapters. */
public interface DataBindingComponent {
}
