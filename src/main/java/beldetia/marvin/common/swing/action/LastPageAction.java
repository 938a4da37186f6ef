/*
 * Binds the last-page command to a page listener: the label comes from the bundle key that matches
 * the action name, and firing the action calls the listener's last-page method.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LastPageAction extends MAction {
    private PagesActions.Listener listener;

    public LastPageAction(final ResourceBundle bundle, final PagesActions.Listener listener) {
        super("lastPage", bundle.getString("lastPage"));
        this.listener = listener;
    }

    protected void doAction(final ActionEvent ae) {
        listener.doLastPage();
    }
}
