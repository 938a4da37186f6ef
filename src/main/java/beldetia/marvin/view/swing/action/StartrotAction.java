/*
 * Action that forwards to doStartrot on its panel; its label is read from the animPlay bundle key.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action starting the rotation animation.
 */
public class StartrotAction extends MAction {
    private ViewPanel panel;
    
    public StartrotAction(ResourceBundle bundle, ViewPanel panel) {
        super("startrot", bundle.getString("animPlay"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        // Passes true only when the action command equals startrot, and false for any other
        // command.
        panel.doStartrot(getActionCommand().equals("startrot"));
    }
    
}
