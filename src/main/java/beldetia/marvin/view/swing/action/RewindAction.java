/*
 * Action that calls doRewind on its view panel whenever it fires; its key is rewind, while the
 * label is read from the animRewind bundle entry.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RewindAction extends MAction {
    private ViewPanel panel;
    
    public RewindAction(ResourceBundle bundle, ViewPanel panel) {
        super("rewind", bundle.getString("animRewind"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doRewind();
    }
    
}
