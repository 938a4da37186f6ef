package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonActionGroup</code> that controls the
 * rendering quality of the mol panel.
 */
public class DispQualityActions extends ToggleButtonActionGroup 
implements DispOptConsts, ActionListener {

    // Rendering qualities.
    private static final Object[] qualities = {
            new Integer(0),
            new Integer(1)};

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>DispQualityActions</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set quality in
     */
    public DispQualityActions(ResourceBundle res, MolPanel panel) {
        super("dispQuality", qualities,
                MStringTokenizer.getStringArrayRC("dispQualityLabels", res));
        this.panel = panel;
        addActionListener(this);
    }

    /**
     * Sets the quality in the mol panel depending on
     * its selection state.
     */
    public void actionPerformed(ActionEvent ae) {
        panel.doSetDispQuality(getSelectedIndex());
    }

}
