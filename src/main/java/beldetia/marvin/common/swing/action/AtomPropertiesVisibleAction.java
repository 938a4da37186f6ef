package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>ToggleButtonAction</code> that controls the visibility of atom properties in the mol panel.
*/
public class AtomPropertiesVisibleAction extends ToggleButtonAction {

        // The mol panel to set atom properties in.
		private MolPanel panel;

    /**
     * Constructs the <code>AtomPropertiesVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set atom properties to be visible or invisible in
     */
	public AtomPropertiesVisibleAction(ResourceBundle res, MolPanel panel) {
		super("atomPropertiesVisible", res.getString("atomPropertiesVisibleLabel"));
		this.panel = panel;
	}

	/**
     * Sets atom properties in the mol panel visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
		panel.doSetAtomPropertiesVisible(isSelected());
    }

}
