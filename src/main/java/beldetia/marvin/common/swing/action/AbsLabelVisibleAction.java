package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>ToggleButtonAction</code> that sets absolute label and charge layout visible in the mol panel.
*/
public class AbsLabelVisibleAction extends ToggleButtonAction {

    /**
     * The mol panel to operate on.
     */
    private MolPanel panel;

    /**
     * Constructs the <code>AbsLabelVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to operate on
     */
	public AbsLabelVisibleAction(ResourceBundle res, MolPanel panel) {
		super("absLabelVisible", res.getString("absLabelVisibleLabel"));
		this.panel = panel;
	}

	/**
     * Sets absolute label and charge layout visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
		panel.doSetAbsLabelVisible(isSelected());
    }

}
