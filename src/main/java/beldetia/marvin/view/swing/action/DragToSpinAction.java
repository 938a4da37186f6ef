/*
 * Toggle action that passes its selected state to the view panel's drag-to-spin setting each time
 * it fires.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class DragToSpinAction extends ToggleButtonAction {
    private ViewPanel panel;
    
    public DragToSpinAction(ResourceBundle bundle, ViewPanel panel) {
        // The label comes from the dragToSpin bundle key.
        super("dragToSpin", bundle.getString("dragToSpin"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doSetDragToSpin(isSelected());
    }
    
}
