/*
 * Action that calls doSaveSelected on its view panel and carries both its bundle label and a
 * keyboard shortcut.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class SaveSelectedAction extends MAction {
    private ViewPanel panel;
    
    public SaveSelectedAction(ResourceBundle bundle, ViewPanel panel) {
        // The shortcut is the platform menu key with S and no Shift; adding Shift gives the
        // save-all shortcut instead.
        super("saveSelected", bundle.getString("saveSelected"), KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doSaveSelected();
    }
    
}
