/*
 * Action that calls doPrintAll on the view panel given at construction; its label is read from the
 * printAll bundle key, which must exist or getString throws.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintAllAction extends MAction {
    private ViewPanel panel;
    
    public PrintAllAction(ResourceBundle bundle, ViewPanel panel) {
        super("printAll", bundle.getString("printAll"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doPrintAll();
    }
    
}
