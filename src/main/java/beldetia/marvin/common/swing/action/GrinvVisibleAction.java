package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>ToggleButtonAction</code> that controls the visibility of grinv labels of the mol panel.
*/
public class GrinvVisibleAction extends ToggleButtonAction {

    // The mol panel in which grinv labels the visibility of which is controlled.
    private MolPanel panel;

    /**
     * Constructs the <code>GrinvVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set grinv in
     */
    public GrinvVisibleAction(ResourceBundle res, MolPanel panel) {
        super("grinv", res.getString("grinvLabel"));
        this.panel = panel;
    }

    /**
     * Sets the grinv label of the mol panel visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetGrinvVisible(isSelected());
    }

}
