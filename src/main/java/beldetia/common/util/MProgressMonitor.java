package beldetia.common.util;

/**
 * Progress of a long task, which the user may cancel.
 */
public interface MProgressMonitor {
    void initProgressMonitor(String title, int minimum, int maximum);

    /** @return false if the task was canceled */
    boolean setProgressValue(int value);

    void setMaximum(int max);

    boolean isCanceled();
}
