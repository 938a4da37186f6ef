/*
 * Copy command that registers the "copy" resource label and two key strokes with its superclass,
 * then forwards every invocation to the shared cut/copy/paste listener's doCopy.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Copy action
 *
 */
public class CopyAction extends MAction {

 
    private BasicActions.CCCPListener listener;

    /**
     * Constructor
     *
     * @param bundle the resources
     * @param listener a CCP listener
     */
    public CopyAction(ResourceBundle bundle, BasicActions.CCCPListener listener) {
        // The label key must exist in the bundle or getString throws MissingResourceException; the
        // second stroke is Insert with the toolkit's menu shortcut modifier.
        super("copy", bundle.getString("copy"),
                new KeyStroke[] {
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_C),
                KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())});
        this.listener = listener;
    }

    /**
     * Copy action performed
     * @param ev action event
     */
    protected void doAction(ActionEvent ev) {
        listener.doCopy();
    }
}
