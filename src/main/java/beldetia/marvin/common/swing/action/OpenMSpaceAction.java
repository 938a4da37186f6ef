/*
 * Action that asks the panel to open MSpace, bound to M pressed with Shift and the platform's menu
 * shortcut modifier.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.Environment;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * An action to open MSpace.
 */
public class OpenMSpaceAction extends MAction {
    private MolPanel panel;

    public OpenMSpaceAction(final ResourceBundle bundle, final MolPanel panel) {
        super("openMSpace", bundle.getString("openMSpace"),
                KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
        // The enabled state is set once from the environment at construction and is not rechecked
        // later here.
        setEnabled(Environment.isMSpaceEnabled());
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doOpenMSpace();
    }
}
