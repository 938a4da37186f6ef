package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>ToggleButtonAction</code> that controls the visibility of E/Z labels of the mol panel.
*/
public class EzVisibleAction extends ToggleButtonAction {

    // The mol panel in which E/Z labels the visibility of which is controlled.
    private MolPanel panel;

    /**
     * Constructs the <code>EzVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set E/Z in
     */
    public EzVisibleAction(ResourceBundle res, MolPanel panel) {
        super("ezVisible", res.getString("ezVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Sets the E/Z label of the mol panel visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetEzVisible(isSelected());
    }

}
