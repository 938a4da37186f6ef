/*
 * Binds the msketch key and its bundle label to an action whose only effect is calling doMsketch
 * on the view panel it was built with.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action invoking Msketch.
 *
 */
public class MsketchAction extends MAction {
    private ViewPanel panel;
    
    public MsketchAction(ResourceBundle bundle, ViewPanel panel) {
        super("msketch", bundle.getString("msketch"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doMsketch();
    }
    
}
