package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that opens a preferences dialog for setting the background color.
*/
public class ChoosebgAction extends MAction {

    // The mol panel in which the background color is planned to set.
    private MolPanel panel;

    /**
     * Constructs the <code>ChoosebgAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set the background color in
     */
    public ChoosebgAction(ResourceBundle res, MolPanel panel) {
        super("choosebg", res.getString("choosebg"));
        this.panel = panel;
    }

    /**
     * Opens a default preference dialog for setting the background color.
     */
    protected void doAction(ActionEvent ae) {
        panel.doChoosebg();
    }

}
