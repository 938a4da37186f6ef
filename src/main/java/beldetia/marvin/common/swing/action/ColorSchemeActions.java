package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A <code>ToggleButtonActionGroup</code> that controls the atom coloring
 * scheme of the mol panel.
 */
public class ColorSchemeActions extends ToggleButtonActionGroup 
implements DispOptConsts, ActionListener {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>ColorSchemeActions</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set the color scheme in
     */
    public ColorSchemeActions(ResourceBundle res, MolPanel panel) {
        super("colorScheme", COLOR_SCHEMES,
                MStringTokenizer.getStringArrayRC("colorSchemeLabels", res));
        this.panel = panel;
        addActionListener(this);
    }

    /**
     * Sets the color scheme of the mol panel depending on the
     * selection state.
     */
    public void actionPerformed(ActionEvent ae) {
        panel.doSetColorScheme(getSelectedIndex());
    }

}
