package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A <code>ToggleButtonActionGroup</code> that controls the
 * 3D Clean options in the mol panel.
 */
public class Clean3dOptsActions extends ToggleButtonActionGroup 
implements DispOptConsts, ActionListener {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>Clean3dOptsActions</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set the options for Cleaning
     * 3D Structure in 
     */
    public Clean3dOptsActions(ResourceBundle res, MolPanel panel) {
        super("clean3dOpts",
              MStringTokenizer.getStringArrayRC("clean3dOpts", res),
              MStringTokenizer.getStringArrayRC("clean3dOptLabels", res));
        this.panel = panel;
        addActionListener(this);
    }

    /**
     * Sets the options for Cleaning 3D Structure in the mol panel
     * depending on its selection state.
     */
    public void actionPerformed(ActionEvent ae) {
        panel.setClean3dOpts((String) getValue());
    }

}
