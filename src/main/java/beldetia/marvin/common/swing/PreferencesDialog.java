/*
 * Builds a two-column grid of labels and controls, and registers each control in a map under the
 * name of the setting it edits. show() first loads the current settings into the controls, then
 * shows them in an OK/Cancel dialog, and on OK stores back only the values that changed. load and
 * store tell the kind of control apart by its class: combo box, check box, spinner, and anything
 * else is treated as a color button.
 */
package beldetia.marvin.common.swing;

import beldetia.common.util.ColorParser;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The default preferences dialog: the viewer's user settings (backgrounds,
 * rendering and navigation modes in 2D and 3D, color scheme, implicit H,
 * carbon labels, atom marking, animation, display settings in MRV files).
 * OK writes the changed ones with {@link UserSettings#setProperty}, whose
 * change events the panels apply; the settings file keeps them.
 */
public class PreferencesDialog extends JPanel implements PreferencesDialogProvider, DispOptConsts {
    private static final long serialVersionUID = 1L;

    /** The controls, named after the settings they edit. */
    private final Map<String, JComponent> controls = new LinkedHashMap<>();

    public PreferencesDialog() {
        // Zero rows lets the grid grow by one row per setting; the two columns hold the label and
        // then its control.
        super(new GridLayout(0, 2, 8, 4));
        color("viewMolbg2d", "Background in 2D");
        color("viewMolbg3d", "Background in 3D");
        choice("viewRendering2d", "Rendering in 2D", RENDERING_STYLES);
        choice("viewRendering3d", "Rendering in 3D", RENDERING_STYLES);
        choice("viewNavmode2d", "Mouse mode in 2D", MM_MODES);
        choice("viewNavmode3d", "Mouse mode in 3D", MM_MODES);
        choice("viewColorScheme", "Color scheme", COLOR_SCHEMES);
        choice("viewImplicitH", "Implicit hydrogens", MolPanel.IMPLICITH_LEVELS);
        choice("viewCarbonVisibility", "Carbon labels", MolPainterCommon.CARBON_VISIBILITY);
        add("viewAtomMarkEnabled", "Atom marking", new JCheckBox());
        add("animFPS", "Animation frames per second", new JSpinner(new SpinnerNumberModel(10.0, 0.1, 100.0, 1.0)));
        add("animDelay", "Animation delay (s)", new JSpinner(new SpinnerNumberModel(0.0, 0.0, 60.0, 0.5)));
        add("saveGUIPropertiesInMRV", "Save display settings in MRV", new JCheckBox());
    }

    /**
     * Besides the grid, each control goes into the map. Being a LinkedHashMap, it makes load and
     * store visit the controls in the order the constructor adds them.
     */
    private void add(String key, String label, JComponent c) {
        c.setName(key);
        controls.put(key, c);
        add(new JLabel(label));
        add(c);
    }

    private void choice(String key, String label, String[] values) {
        add(key, label, new JComboBox<>(values));
    }

    /**
     * The button's background is the color value itself. load and store reach it only through
     * their final else branch.
     */
    private void color(String key, String label) {
        JButton b = new JButton(" ");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser returns null when cancelled, so the button keeps its old color.
                Color c = JColorChooser.showDialog(PreferencesDialog.this, label, b.getBackground());
                if (c != null) {
                    b.setBackground(c);
                }
            }
        });
        add(key, label, b);
    }

    /** Shows the settings (null: the owner panel's) and writes them on OK. */
    public void show(Component owner, UserSettings settings, String title) {
        if (settings == null) {
            // With no settings given, the owner must be a MolPanel so that its settings can be
            // used.
            settings = ((MolPanel) owner).getUserSettings();
        }
        // The same panel may be shown many times, so the controls are refreshed before each
        // showing rather than keeping earlier edits.
        load(settings);
        if (JOptionPane.showConfirmDialog(owner, this, title != null ? title : "Preferences",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Cancel or closing the dialog writes nothing, but the controls keep their edits until
            // the next load.
            store(settings);
        }
    }

    /** Sets the controls from the settings. */
    void load(UserSettings settings) {
        for (Map.Entry<String, JComponent> e : controls.entrySet()) {
            String v = settings.getProperty(e.getKey());
            JComponent c = e.getValue();
            // A setting with no value leaves the control as it is: the constructor's default, or
            // the value from an earlier load.
            if (v == null) {
                continue;
            } else if (c instanceof JComboBox) {
                ((JComboBox<?>) c).setSelectedItem(v);
            } else if (c instanceof JCheckBox) {
                ((JCheckBox) c).setSelected(Boolean.parseBoolean(v));
            } else if (c instanceof JSpinner) {
                ((JSpinner) c).setValue(Double.valueOf(v));
            } else {
                // The color text is parsed and becomes the button's background, which store reads
                // back.
                c.setBackground(ColorParser.parseColor(v));
            }
        }
    }

    /** Writes the values of the controls that differ from the settings. */
    void store(UserSettings settings) {
        for (Map.Entry<String, JComponent> e : controls.entrySet()) {
            JComponent c = e.getValue();
            String v;
            if (c instanceof JComboBox) {
                v = (String) ((JComboBox<?>) c).getSelectedItem();
            } else if (c instanceof JCheckBox) {
                v = String.valueOf(((JCheckBox) c).isSelected());
            } else if (c instanceof JSpinner) {
                // Normalizes the spinner's double so that it compares equal to stored text. For
                // example, 10.0 becomes "10" and 0.5 becomes "0.5", where Double.toString would
                // give "10.0".
                v = BigDecimal.valueOf(((Number) ((JSpinner) c).getValue()).doubleValue())
                        .stripTrailingZeros().toPlainString();
            } else {
                v = ColorParser.toString(c.getBackground());
            }
            // Equal values are skipped, so unchanged settings fire no change events. A setting
            // with no stored value always gets written.
            if (!v.equals(settings.getProperty(e.getKey()))) {
                settings.setProperty(e.getKey(), v);
            }
        }
    }
}
