/*
 * Action that forwards each trigger to a pages listener's doFirstPage, holding no page state
 * itself.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that changes the current page to the first one.
*/
public class FirstPageAction extends MAction {

    private PagesActions.Listener listener;

    public FirstPageAction(ResourceBundle res, PagesActions.Listener listener) {
        // "firstPage" serves as both the action name and the label key; a missing key makes
        // getString throw MissingResourceException.
        super("firstPage", res.getString("firstPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        listener.doFirstPage();
    }

}
