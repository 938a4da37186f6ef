/*
 * Action that asks the panel to show its source, labelled from the bundle key matching its action
 * name; firing it calls the panel's source handler.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SourceAction extends MAction {
    private MolPanel panel;

    public SourceAction(final ResourceBundle bundle, final MolPanel panel) {
        super("source", bundle.getString("source"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doSource();
    }

}
