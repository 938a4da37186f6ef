/*
 * Each firing calls doPrintVisible on the view panel given at construction, and the label is read
 * from the bundle under the printVisible key.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintVisibleAction extends MAction {
    private ViewPanel panel;
    
    public PrintVisibleAction(ResourceBundle bundle, ViewPanel panel) {
        super("printVisible", bundle.getString("printVisible"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doPrintVisible();
    }
    
}
