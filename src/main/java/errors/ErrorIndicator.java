/*
 * A single, eagerly created instance holds one flag for the whole process. The field is public and
 * unsynchronised, so writing it directly does the same as calling setShown.
 */
package errors;

/** Whether an error was shown to the user since start. */
public class ErrorIndicator {
    private static final ErrorIndicator instance = new ErrorIndicator();
    public boolean shown;

    public static ErrorIndicator getInstance() {
        return instance;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
