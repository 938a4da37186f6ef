package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * <code>MAction</code> that cleans the wedge bonds
 * of the molecule in the mol panel.
 */
public class Clean2dWedgeBondsAction extends MAction {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>Clean2dWedgeBondsAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to operate on
     */
    public Clean2dWedgeBondsAction(ResourceBundle res, MolPanel panel) {
        super("clean2dWedgeBonds", res.getString("clean2dWedgeBondsLabel"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_B));
        this.panel = panel;
    }

    /**
     * Cleans the wedge bonds in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doClean2dWedgeBonds();
    }

}
