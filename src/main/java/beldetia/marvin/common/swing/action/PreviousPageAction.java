/*
 * Binds the previous-page command to a page listener, with its label taken from the bundle key
 * matching the action name; firing it calls the listener's previous-page method.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreviousPageAction extends MAction {
    private PagesActions.Listener listener;

    public PreviousPageAction(final ResourceBundle bundle, final PagesActions.Listener listener) {
        super("previousPage", bundle.getString("previousPage"));
        this.listener = listener;
    }

    protected void doAction(final ActionEvent ae) {
        listener.doPreviousPage();
    }
}
