/*
 * Action that calls doSaveAll on its view panel and is registered with a keyboard shortcut along
 * with its bundle label.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class SaveAllAction extends MAction {
    private ViewPanel panel;
    
    public SaveAllAction(ResourceBundle bundle, ViewPanel panel) {
        // The shortcut is the platform menu key (Ctrl, or Command on macOS) plus Shift plus S; the
        // Shift keeps it apart from the save-selected shortcut.
        super("saveAll", bundle.getString("saveAll"), KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doSaveAll();
    }
    
}
