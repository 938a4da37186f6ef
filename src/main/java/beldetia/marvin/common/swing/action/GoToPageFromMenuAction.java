/*
 * Action like GoToPageAction but registered as "goToPageFromMenu" and calling the listener's
 * separate doGoToPageFromMenu, so the listener can treat menu-started page changes apart from
 * others.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> similar to <code>GoToPageAction</code>. Changes the current page.
*/
public class GoToPageFromMenuAction extends MAction {

    private PagesActions.Listener listener;

    public GoToPageFromMenuAction(ResourceBundle res, PagesActions.Listener listener) {
        super("goToPageFromMenu", res.getString("goToPageFromMenu"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // No page index is passed; the listener decides the target page.
        listener.doGoToPageFromMenu();
    }

}
