/*
 * Action that opens the panel's preferences, labelled from the bundle key matching its action
 * name; firing it calls the panel's preferences handler.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreferencesAction extends MAction {
    private MolPanel panel;

    public PreferencesAction(final ResourceBundle bundle, final MolPanel panel) {
        super("preferences", bundle.getString("preferences"));

        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doPreferences();
    }
}
