/*
 * Action whose only work is calling doFitPage on the listener given at construction; it keeps no
 * fit state of its own.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that fits the drawing in a page.
*/
public class FitPageAction extends MAction {

    private PagesActions.Listener listener;

    public FitPageAction(ResourceBundle res, PagesActions.Listener listener) {
        super("fitPage", res.getString("fitPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // The constructor accepts a null listener, but triggering the action then throws
        // NullPointerException here.
        listener.doFitPage();
    }

}
