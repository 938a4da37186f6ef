package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Close action
 *
 */
public class WindowCloseAction extends MAction {

    
    private Window window;
    private WindowListener listener;

    /**
     * Constructor
     *
     * @param bundle the resources
     * @param window the window to close
     * @param listener a window event listener
     */
    public WindowCloseAction(ResourceBundle bundle, Window window,
            WindowListener listener) {
        super("close", bundle.getString("close"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        this.window = window;
        this.listener = listener;
    }

    /**
     * Close action performed
     * @param ev action event
     */
    protected void doAction(ActionEvent ev) {
        if (window != null) {
            window.setVisible(false);
        }
        if (listener != null) {
            WindowEvent ev2 = window != null ? new WindowEvent(window, WindowEvent.WINDOW_CLOSING) : null;
            listener.windowClosing(ev2);
        }
    }

    /**
     * Set the target window
     * @param window target
     */
    public void setWindow(Window window) {
        this.window = window;
    }
}
