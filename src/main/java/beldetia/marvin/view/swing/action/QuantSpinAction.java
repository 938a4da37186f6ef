/*
 * Every firing calls doQuantSpin on the stored panel. Its key is quantSpin, but its label comes
 * from a different bundle key, animQuantSpinLabel.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class QuantSpinAction extends MAction {
    private ViewPanel panel;
    
    public QuantSpinAction(ResourceBundle bundle, ViewPanel panel) {
        super("quantSpin", bundle.getString("animQuantSpinLabel"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doQuantSpin();
    }
    
}
