package beldetia.marvin.util;

/**
 * Thrown when the user cancels printing.
 */
public class CancelPrintException extends Exception {
    private static final long serialVersionUID = 1L;

    public CancelPrintException(String message) {
        super(message);
    }
}
