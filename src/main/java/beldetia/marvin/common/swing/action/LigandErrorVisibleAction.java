/*
 * Toggle action that mirrors the panel's ligand-error visibility: it starts from the panel's
 * current setting and writes the selected state back on each toggle.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LigandErrorVisibleAction extends ToggleButtonAction {
    private static final String ACTION_NAME = "ligandErrorVisible";
    private final MolPanel  panel;
    
    public LigandErrorVisibleAction(final ResourceBundle bundle, final MolPanel panel) {
        super(ACTION_NAME, bundle.getString(ACTION_NAME));
        this.panel = panel;
        // Reading the panel here makes the check mark match the panel before the first click.
        setSelected(this.panel.isLigandErrorVisible());
    }
    
    @Override
    protected void doAction(final ActionEvent e) {
        panel.setLigandErrorVisible(isSelected());
    }
}
