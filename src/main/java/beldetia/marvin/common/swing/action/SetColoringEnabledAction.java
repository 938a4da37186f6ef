/*
 * Toggle action that turns the panel's set coloring on or off; its label comes from a key
 * different from the action name, and each toggle sends the selected state.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SetColoringEnabledAction extends ToggleButtonAction {
    private MolPanel panel;

    public SetColoringEnabledAction(final ResourceBundle bundle, final MolPanel panel) {
        super("setColoringEnabled", bundle.getString("setColoringLabel"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doSetSetColoringEnabled(isSelected());
    }
}
