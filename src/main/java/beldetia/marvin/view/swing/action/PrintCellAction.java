/*
 * Each firing calls doPrintCell on the stored view panel; the label is looked up under the
 * printCell bundle key, and a missing key makes getString throw.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintCellAction extends MAction {
    private ViewPanel panel;
    
    public PrintCellAction(ResourceBundle bundle, ViewPanel panel) {
        super("printCell", bundle.getString("printCell"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent evt) {
        panel.doPrintCell();
    }
    
}
