package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that cleans (regenerates) the 3D
* structure of the selected part of the
* molecule in the mol panel.
*/
public class Clean3dSelConfAction extends MAction {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>Clean3dSelConfAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to operate on
     */
    public Clean3dSelConfAction(ResourceBundle res, MolPanel panel) {
        super("clean3dSelConf", res.getString("clean3dSelConfLabel"),
              SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        this.panel = panel;
    }

    /**
     * Recalculates the 3D structure of the selected
     * part of the molecule in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doClean3dSelConf();
    }

}
