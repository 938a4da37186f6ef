package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
* <code>MAction</code> that starts recalculating 2D or 3D coordinates of the molecule in the
* mol panel according to a given cleaning mode.
*/
public class CleanAction extends MAction {

    private static final String[] names = new String[4];
    private static final String[] labelKeys =
        new String[CleanAction.names.length];
    private static final KeyStroke[] keyStrokes =
        new KeyStroke[CleanAction.names.length];

    static {
        // Only the 2D (index 2) and 3D (index 3) modes are filled in.
        names[2] = "clean2d";
        names[3] = "clean3d";

        labelKeys[2] = "clean2dLabel";
        labelKeys[3] = "clean3dLabel";

        keyStrokes[2] = SwingUtil.getCommandKeyStroke(KeyEvent.VK_2);
        keyStrokes[3] = SwingUtil.getCommandKeyStroke(KeyEvent.VK_3);
    }


    // The mol panel to operate on.
    private MolPanel panel;
    // Specifies the type of the cleaning: 2 for 2D, 3 for 3D.
    private int mode;

    /**
     * Constructs the <code>CleanAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to operate on
     * @param mode specifies the type of the cleaning: 2 for 2D, 3 for 3D
     */
    public CleanAction(ResourceBundle res, MolPanel panel, int mode) {
        super(CleanAction.names[mode], res.getString(CleanAction.labelKeys[mode]),
              CleanAction.keyStrokes[mode]);
        this.panel = panel;
        this.mode = mode;
    }

    /**
     * Starts recalculating 2D or 3D coordinates of the molecule in the mol panel
     * according to the cleaning mode given in the constructor.
     */
    protected void doAction(ActionEvent ae) {
        panel.doClean(mode);
    }
}
