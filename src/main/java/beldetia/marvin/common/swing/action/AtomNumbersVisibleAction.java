package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonAction</code> that controls the visibility mode of atom numbers in the mol panel.
 */
public class AtomNumbersVisibleAction extends ToggleButtonAction {

    // The mol panel in which atom numbers can be set to be visible or invisible.
    private MolPanel panel;

    /**
     * Constructs the <code>AtomNumbersVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel which visibility mode of atom numbers can be set in
     */
    public AtomNumbersVisibleAction(ResourceBundle res, MolPanel panel) {
        super("atomNumbersVisible", res.getString("atomNumbersVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Sets the atom numbers in the mol panel visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetAtomNumbersVisible(isSelected());
    }

}
