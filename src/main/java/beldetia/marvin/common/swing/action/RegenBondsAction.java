/*
 * Action that asks the panel to regenerate bonds, labelled from the bundle key matching its action
 * name; it carries no state beyond the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RegenBondsAction extends MAction {
    private MolPanel panel;

    public RegenBondsAction(final ResourceBundle bundle, final MolPanel panel) {
        super("regenBonds", bundle.getString("regenBonds"));
        this.panel = panel;
    }


    protected void doAction(final ActionEvent ae) {
        panel.doRegenBonds();
    }

}
