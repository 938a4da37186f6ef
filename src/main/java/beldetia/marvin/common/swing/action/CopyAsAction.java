package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that copies the current molecule in the mol panel as file format.
*/
public class CopyAsAction extends MAction {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>CopyAsAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to get the text content from
     */
    public CopyAsAction(ResourceBundle res, MolPanel panel) {
        super("copyAs", res.getString("copyAs"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_K));
        this.panel = panel;
    }

    /**
     * Copies the molecule of the mol panel as file format into
     * the clipboard.
     */
    protected void doAction(ActionEvent ae) {
        panel.doCopyAs();
    }

}
