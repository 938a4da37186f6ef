/*
 * Builds a radio-style group over the panel's implicit-hydrogen levels and turns each selection
 * into a level number for the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener {
    private MolPanel panel;

    public ImplicitHActions(final ResourceBundle bundle, final MolPanel panel) {
        super(
                "implicitH",
                new String[] { MolPanel.IMPLICITH_LEVELS[3], MolPanel.IMPLICITH_LEVELS[2],
                        MolPanel.IMPLICITH_LEVELS[1], MolPanel.IMPLICITH_LEVELS[0] },
                MStringTokenizer.getStringArrayRC("implicitHLabels", bundle)
        );
        this.panel = panel;
        addActionListener(this);
    }

    public void actionPerformed(final ActionEvent ae) {
        // levels are listed in reverse order
        panel.doSetImplicitH(3 - getSelectedIndex());
    }
}
