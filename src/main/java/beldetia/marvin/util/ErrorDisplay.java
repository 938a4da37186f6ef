/*
 * Each public method ends in show, which writes the title and message to standard error and prints
 * any stack trace first, so the console gets the report even when no dialog can appear; only then
 * is a dialog over the parent shown on the event thread.
 */
package beldetia.marvin.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports errors to the user: a message dialog, and the stack trace on the
 * console. Without a display only the console is used.
 */
public class ErrorDisplay {
    private final Component parent;

    public ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    public void error(Throwable t) {
        // Falls back to toString when the throwable has no message, so the dialog never reads
        // "null"; t itself must not be null.
        error(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }

    public void error(String message, Throwable t) {
        show(message, t, JOptionPane.ERROR_MESSAGE, "Error");
    }

    public void warning(String message, Throwable t) {
        show(message, t, JOptionPane.WARNING_MESSAGE, "Warning");
    }

    public void firewallError(SecurityException ex, String message) {
        // A null message is replaced by a fixed prefix plus the exception's own message.
        error(message != null ? message : "Operation not permitted: " + ex.getMessage(), ex);
    }

    private void show(final String message, Throwable t, final int type, final String title) {
        System.err.println(title + ": " + message);
        if (t != null) {
            t.printStackTrace();
        }
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, message, title, type);
            }
        };
        // On the event thread the dialog runs at once and blocks until closed; from other threads
        // it is queued, and show returns before it appears.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
