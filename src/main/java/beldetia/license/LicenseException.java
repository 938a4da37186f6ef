package beldetia.license;

/**
 * Thrown when an operation is not licensed.
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
