/*
 * Toggle action for R-logic visibility; its label comes from a key different from the action name,
 * and each toggle sends the selected state to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RLogicVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    public RLogicVisibleAction(final ResourceBundle bundle, final MolPanel panel) {
        super("rlogicVisible", bundle.getString("rlogicVisibleLabel"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.setRLogicVisible(isSelected());
    }
}
