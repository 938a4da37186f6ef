/*
 * Paste command that registers the "paste" resource label and two key strokes with its superclass,
 * then forwards each invocation to the shared listener's doPaste.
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
 * Paste action
 *
 */
public class PasteAction extends MAction {

   
    private BasicActions.CCCPListener listener;

    /**
     * Constructor
     *
     * @param bundle the resources
     * @param listener a CCP listener
     */
    public PasteAction(ResourceBundle bundle, BasicActions.CCCPListener listener) {
        // Shift+Insert is the second binding, next to the command stroke for V; the bundle must
        // contain the "paste" key or getString throws.
        super("paste", bundle.getString("paste"),
                new KeyStroke[] {
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_V),
                KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,InputEvent.SHIFT_MASK)});
        this.listener = listener;
    }

    /**
     * Paste action performed
     * @param ev action event
     */
    protected void doAction(ActionEvent ev) {
        listener.doPaste();
    }
}
