/*
 * Reports progress through a Swing progress dialog that initProgressMonitor creates. Before that
 * call the setters do nothing and progress never shows as canceled. A cancel, once seen, is
 * remembered.
 */
package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A progress monitor shown in a dialog with a Cancel button.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final Component parent;
    private final String title;
    private ProgressMonitor monitor;
    private boolean canceled;

    public MDialogProgressMonitor(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    public void initProgressMonitor(String note, int minimum, int maximum) {
        monitor = new ProgressMonitor(parent, title, note, minimum, maximum);
        // Waits 300 ms before deciding whether to show the dialog.
        monitor.setMillisToDecideToPopup(300);
    }

    public boolean setProgressValue(int value) {
        if (monitor != null) {
            monitor.setProgress(value);
        }
        return !isCanceled();
    }

    public void setMaximum(int max) {
        if (monitor != null) {
            monitor.setMaximum(max);
        }
    }

    public boolean isCanceled() {
        // Stays true even after initProgressMonitor creates a new dialog.
        canceled |= monitor != null && monitor.isCanceled();
        return canceled;
    }
}
