/*
 * Two-entry radio group whose action names and labels are the same literal strings, not looked up
 * in a resource bundle; a selection sends the matching string to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PeptideDisplayActions extends ToggleButtonActionGroup implements ActionListener {
    private MolPanel panel = null;
    
    public PeptideDisplayActions(final MolPanel panel) {
        super(
                "peptideDisplayType",
                new String[] { "1-letter", "3-letter" },
                new String[] { "1-letter", "3-letter" }
        );
        this.panel = panel;
        addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent ae) {
        // Any index other than 0 or 1 leaves the panel unchanged.
        if (getSelectedIndex() == 0) {
            panel.setPeptideDisplayType("1-letter");
        }
        else if (getSelectedIndex() == 1) {
            panel.setPeptideDisplayType("3-letter");
        }
    }
}
