/*
 * Has one method, cancel, which ends the work.
 */
package tasks;

/** Work that runs on until it is cancelled. */
public interface CancelableTask {
    void cancel();
}
