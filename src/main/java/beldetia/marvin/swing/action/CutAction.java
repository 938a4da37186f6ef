/*
 * Cut command that registers the "cut" resource label and two key strokes with its superclass,
 * then sends each invocation to the shared listener's doCut.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Cut Action
 *
 */
public class CutAction extends MAction {

  
    private BasicActions.CCCPListener listener;

    /**
     * Constructor
     *
     * @param bundle the resources
     * @param listener a CCP listener
     */
    public CutAction(ResourceBundle bundle, BasicActions.CCCPListener listener) {
        // Shift+Delete is the second binding; a missing "cut" bundle key makes getString throw
        // MissingResourceException.
        super("cut", bundle.getString("cut"),
                new KeyStroke[] {
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_X),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK)});
        this.listener = listener;
    }

    /**
     * Cut action performed
     * @param ev action event
     */
    protected void doAction(ActionEvent ev) {
        // The listener is not null-checked, so it must be set by the time the action fires.
        listener.doCut();
    }
}
