package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonAction</code> that controls the visibility mode of atom mapping numbers in the mol panel.
 */
public class AtomMappingVisibleAction extends ToggleButtonAction {

    // The mol panel in which atom mapping numbers can be set to be visible or invisible.
    private MolPanel panel;

    /**
     * Constructs the <code>AtomMappingVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel which visibility mode of atom mapping numbers can be set in
     */
    public AtomMappingVisibleAction(ResourceBundle res, MolPanel panel) {
        super("atomMappingVisible", res.getString("atomMappingVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Sets the atom mapping numbers visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetAtomMappingVisible(isSelected());
    }

}
