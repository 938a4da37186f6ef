package beldetia.license;

/**
 * A worker thread of the program.
 */
public class LicenseThread extends Thread {
    public LicenseThread() {
        setDaemon(true);
    }
}
