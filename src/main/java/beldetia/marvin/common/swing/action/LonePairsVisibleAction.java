/*
 * Toggle action for lone-pair visibility; its label comes from a key different from the action
 * name, and each toggle sends the selected state to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LonePairsVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    public LonePairsVisibleAction(final ResourceBundle bundle, final MolPanel panel) {
        super("lonePairsVisible", bundle.getString("lonePairsVisibleLabel"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doSetLonePairsVisible(isSelected());
    }
}
