package androidx.lifecycle;

/** DefaultLifecycleObserver under its obfuscated name: b onStart, c onStop, E onResume, k onPause. */
public interface e_2 extends DefaultLifecycleObserver {
    default void b(LifecycleOwner owner) {
    }

    default void c(LifecycleOwner owner) {
    }

    default void E(LifecycleOwner owner) {
    }

    default void k(LifecycleOwner owner) {
    }

    @Override
    default void onPause(LifecycleOwner owner) {
        k(owner);
    }

    @Override
    default void onStart(LifecycleOwner owner) {
        b(owner);
    }

    @Override
    default void onStop(LifecycleOwner owner) {
        c(owner);
    }

    @Override
    default void onResume(LifecycleOwner owner) {
        E(owner);
    }
}
