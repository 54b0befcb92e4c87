/*
 * Carries one level reading and an untyped time value as an immutable pair. Both fields are
 * reference types, so either may be null.
 */
package display;

/** One level for the level history (null: unchanged). */
public class LevelSample {
    public final Float level;
    public final Object time;

    public LevelSample(Float level, Object time) {
        this.level = level;
        this.time = time;
    }
}
