package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>ToggleButtonAction</code> that controls the visibility mode of atom symbols in the mol panel.
*/
public class AtomSymbolsVisibleAction extends ToggleButtonAction {

    // The mol panel to set atom symbols in.
    private MolPanel panel;

    /**
     * Constructs the <code>AtomSymbolsVisibleAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set atom symbols to be visible or invisible in
     */
	public AtomSymbolsVisibleAction(ResourceBundle res, MolPanel panel) {
		super("atomSymbolsVisible", res.getString("atomSymbolsVisibleLabel"));
		this.panel = panel;
	}

	/**
     * Sets atom symbols in mol panel visible or invisible depending on
     * its selection state in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
		panel.doSetAtomSymbolsVisible(isSelected());
    }

}
