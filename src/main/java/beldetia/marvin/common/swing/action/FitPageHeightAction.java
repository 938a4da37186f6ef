/*
 * Action that delegates to the listener's doFitPageHeight whenever triggered; the listener, set
 * once in the constructor, is its only state.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that fits the drawing in the page height.
*/
public class FitPageHeightAction extends MAction {

    private PagesActions.Listener listener;

    public FitPageHeightAction(ResourceBundle res, PagesActions.Listener listener) {
        // The same string serves as the action name and as the resource key for the label.
        super("fitPageHeight", res.getString("fitPageHeight"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        listener.doFitPageHeight();
    }

}
