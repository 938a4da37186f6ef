package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonActionGroup</code> that controls
 * 2D Clean options of the mol panel.
 */
public class Clean2dOptsActions extends ToggleButtonActionGroup 
implements DispOptConsts, ActionListener {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>Clean2dOptsActions</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set the layout options for Cleaning
     * 2D Structure in 
     */
    public Clean2dOptsActions(ResourceBundle res, MolPanel panel) {
        super("clean2dOpts",
              MStringTokenizer.getStringArrayRC("clean2dOpts", res),
              MStringTokenizer.getStringArrayRC("clean2dOptLabels", res));
        this.panel = panel;
        addActionListener(this);
    }

    /**
     * Sets the layout options of 2D Clean in the mol panel depending
     * on its selection state.
     */
    public void actionPerformed(ActionEvent ae) {
        panel.doSetClean2dOpts((String) getValue());
    }

}
