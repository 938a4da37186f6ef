/*
 * Action that hands each trigger to the listener's doGoToPage, which receives no page number, so
 * choosing the target page is left to the listener.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that changes the current page.
*/
public class GoToPageAction extends MAction {

    private PagesActions.Listener listener;
    
    public GoToPageAction(ResourceBundle res, PagesActions.Listener listener) {
        // The label is looked up under the "goToPage" resource key.
        super("goToPage", res.getString("goToPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        listener.doGoToPage();
    }

}
