/*
 * Action that resets the panel's view, labelled from the bundle key matching its action name;
 * firing it calls the panel's reset handler.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ResetViewAction extends MAction {
    private MolPanel panel;

    public ResetViewAction(final ResourceBundle bundle, final MolPanel panel) {
        super("resetView", bundle.getString("resetView"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doResetView();
    }
}
