/*
 * Builds a radio-style group for a chosen subset of navigation modes, each given as an index into
 * the shared mode-name table. The constructor derives action names and labels from those indices
 * and then attaches function-key accelerators. The group listens to itself, so a selection passes
 * the chosen mode name to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class NavmodeActions extends ToggleButtonActionGroup implements
        DispOptConsts, ActionListener {
    private MolPanel panel;
    
    public NavmodeActions(final ResourceBundle bundle, final MolPanel panel,
                          final String label, final int[] modes) {
        super(
                "navmode",
                modeNames(modes),
                labels(MStringTokenizer.getStringArrayRC("navmodeLabels", bundle), label, modes)
        );
        // function key accelerators by mode
        for (int i = 0; i < modes.length; i++) {
            // Shifting by 3 multiplies the index by 8, so indices 0 to 4 become 0, 8, 16, 24 and
            // 32; any other index gets no accelerator.
            final int mode = (modes[i] << 3);
            KeyStroke accel = null;
            if (mode == 0) {
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
            } else if (mode == 8) {
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
            } else if (mode == 24) {
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
            } else if (mode == 32) {
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
            } else if (mode == 16) {
                // Index 2 (value 16) gets Shift+F7, while index 3 (value 24) takes plain F7.
                accel = KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.SHIFT_MASK);
            }
            if (accel != null) {
                setAccelerator(i, accel);
            }
        }
        this.panel = panel;
        addActionListener(this);
    }
    
    private static String[] modeNames(final int[] modes) {
        final String[] actionNames = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            final int mode = modes[i];
            actionNames[i] = MM_MODES[mode];
        }
        return actionNames;
    }
    
    /**
     * A non-null caller label replaces the default only for mode index 0; every other mode uses
     * the bundle label at its own index, so defaultLabels must reach the highest index in modes.
     */
    private static String[] labels(final String[] defaultLabels, final String label, final int[] modes) {
        final String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            final int mode = modes[i];
            if ((mode == 0) && (label != null)) {
                labels[i] = label;
            } else {
                labels[i] = defaultLabels[mode];
            }
        }
        return labels;
    }
    
    public void actionPerformed(final ActionEvent evt) {
        // The group's current value is cast to a String and passed to the panel as the mode name.
        panel.doSetNavmode((String)getValue());
    }
}
