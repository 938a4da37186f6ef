package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonAction</code> that controls the visibility of the sketched bond length in the mol panel.
 */
public class BondLengthVisibleAction extends ToggleButtonAction {

    // The mol panel to set the sketched bond lengths to be visible or invisible in.
    private MolPanel panel;

    /**
     * Constructs the <code>BondLengthVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set sketched bond lengths to be visible or invisible in
     */
    public BondLengthVisibleAction(ResourceBundle res, MolPanel panel) {
        super("bondLengthVisible", res.getString("bondLengthVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Sets the label of the sketched bond length visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetBondLengthVisible(isSelected());
    }
}
