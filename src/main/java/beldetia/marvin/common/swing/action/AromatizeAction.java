package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that dearomatizes or aromatizes the molecule in the mol panel.
*/
public class AromatizeAction extends MAction {

    private static final String[] names = new String[2];
    private static final String[] labelKeys =
        new String[AromatizeAction.names.length];

    static {
        int i = 0;

        AromatizeAction.names[i++] = "dearomatize";
        AromatizeAction.names[i++] = "aromatize";

        i = 0;
        AromatizeAction.labelKeys[i++] = "dearomatize";
        AromatizeAction.labelKeys[i++] = "aromatize";
    }

	// The mol panel to operate on.
    private MolPanel panel;
    // Whether a dearomatize or an aromatize action.
    private boolean aromatize;

    /**
     * Constructs the <code>AromatizeAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to operate on
     * @param aromatize the type of the action: aromatize or dearomatize
     */
    public AromatizeAction(ResourceBundle res, MolPanel panel,
                           boolean aromatize) {
        super(AromatizeAction.names[aromatize ? 1 : 0],
              res.getString(AromatizeAction.labelKeys[aromatize ? 1 : 0]));
        this.panel = panel;
        this.aromatize = aromatize;
    }

    /**
     * Dearomatizes or aromatizes the molecule in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doAromatize(aromatize);
    }

}
