/*
 * Action that, when triggered, calls doFitPageWidth on the listener it was built with, storing
 * nothing else.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that fits the drawing in the page width.
*/
public class FitPageWidthAction extends MAction {

    private PagesActions.Listener listener;

    public FitPageWidthAction(ResourceBundle res, PagesActions.Listener listener) {
        super("fitPageWidth", res.getString("fitPageWidth"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // The event argument is ignored, so every trigger produces the same call.
        listener.doFitPageWidth();
    }

}
