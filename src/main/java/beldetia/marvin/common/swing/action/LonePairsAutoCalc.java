/*
 * Toggle action that sends its selected state to the panel's lone-pair automatic calculation
 * setting each time it fires. It does not read the panel's current value when it is built.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LonePairsAutoCalc extends ToggleButtonAction {
    private MolPanel panel;

    public LonePairsAutoCalc(final ResourceBundle bundle, final MolPanel panel) {
        super("lonePairsAutoCalc", bundle.getString("lonePairsAutoCalc"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doSetLonePairsAutoCalc(isSelected());
    }
}
