package beldetia.marvin.common.swing.modules;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs.
 */
public class MessagePanel {
    /**
     * Lets the user choose one of the options.
     * @return the index of the chosen option, or -1 if the dialog was closed
     */
    public static int showOptionDialog(Component parent, String message, String title,
                                       String[] options, String initial) {
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, initial);
    }
}
