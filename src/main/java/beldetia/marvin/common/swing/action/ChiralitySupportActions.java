package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonActionGroup</code> that sets how many
 * elements of the chiral typography are supported.
 */
public class ChiralitySupportActions extends ToggleButtonActionGroup 
implements DispOptConsts, ActionListener {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>ChiralitySupportActions</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set the chirality support in
     */
    public ChiralitySupportActions(ResourceBundle res, MolPanel panel) {
        super("chiralitySupport",
              new String[] {MolPanel.RS_OPTIONS[2], MolPanel.RS_OPTIONS[1], MolPanel.RS_OPTIONS[0]}, 
              MStringTokenizer.getStringArrayRC("chiralitySupportOptLabels", res));
        this.panel = panel;
        addActionListener(this);
    }

    /**
     * Sets the number of supported parity elements in
     * the mol panel depending it selection state.
     */
    public void actionPerformed(ActionEvent ae) {
		panel.doSetChiralitySupport(2 - getSelectedIndex());
    }

}
