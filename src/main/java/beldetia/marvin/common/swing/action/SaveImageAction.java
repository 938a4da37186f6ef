/*
 * Action that asks the panel to save an image, labelled from the bundle key matching its action
 * name; firing it calls the panel's save-image handler.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SaveImageAction extends MAction {
    MolPanel panel;

    public SaveImageAction(final ResourceBundle bundle, final MolPanel panel) {
        super("saveImage", bundle.getString("saveImage"));
        this.panel = panel;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doSaveImage();
    }
}
