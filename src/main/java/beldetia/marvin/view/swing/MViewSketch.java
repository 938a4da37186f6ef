/*
 * Keeps one sketcher window per record row for a view panel, driven by string-named callbacks.
 * "init" and "setProvider" must come before "show", since show reads the molecule from the
 * provider and places the window relative to the panel. The windows map is the shared state: show
 * adds an entry, "remove" and "destroy" take entries out and dispose them, and "isOpened" and
 * "close" only read it. OK, Cancel and the close box do not dispose anything themselves; they call
 * back into the panel with "setMol" or "removeSketch" and leave the map entry in place.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.sketch.swing.SketchPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The sketcher windows of a view panel (module <code>view.swing.MViewSketch</code>),
 * one a record, named <code>sketchInView&lt;row&gt;</code>. A window edits the
 * molecule that the {@link MoleculeProvider} gives; OK hands the edited one back
 * to the provider and puts the cell back through the panel's "setMol" callback,
 * Cancel puts the cell back unchanged ("removeSketch"). Callbacks:
 * <code>init</code> (the panel), <code>setProvider</code>, <code>show</code>,
 * <code>isOpened</code>, <code>close</code>, <code>remove</code>,
 * <code>destroy</code>, <code>setStopped</code>.
 */
public class MViewSketch implements CallbackIface {
    private ViewPanel panel;
    private MoleculeProvider provider;
    /**
     * Open windows keyed by record row; there is at most one per row, because show brings an
     * existing entry to the front instead of opening a second.
     */
    private final Map<Integer, JFrame> windows = new HashMap<>();

    /**
     * Only "isOpened" returns a value; every other name, and any unknown name, returns null. The
     * casts assume the argument type each name expects, so a wrong type throws ClassCastException.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            panel = (ViewPanel) arg;
        } else if (name.equals("setProvider")) {
            provider = (MoleculeProvider) arg;
        } else if (name.equals("show")) {
            show((Integer) arg);
        } else if (name.equals("isOpened")) {
            // containsKey works with the raw argument because the keys are autoboxed Integers, and
            // Integer equality is by value.
            return Boolean.valueOf(windows.containsKey(arg));
        } else if (name.equals("close")) {
            if (windows.containsKey(arg)) {
                // Closing takes the same route as the Cancel button, through the panel callback;
                // the window stays in the map here.
                cancel((Integer) arg);
            }
        } else if (name.equals("remove")) {
            // The entry is removed before the window is disposed, so a later show or isOpened
            // never finds a disposed window; a row with no window does nothing.
            JFrame w = windows.remove(arg);
            if (w != null) {
                w.dispose();
            }
        } else if (name.equals("destroy")) {
            for (JFrame w : windows.values()) {
                w.dispose();
            }
            // The map is cleared after the loop, because removing entries inside the for-each
            // would throw ConcurrentModificationException.
            windows.clear();
        } else if (name.equals("setStopped")) {
            for (JFrame w : windows.values()) {
                // A true argument hides every window and a false one shows them again.
                w.setVisible(!((Boolean) arg).booleanValue());
            }
        }
        return null;
    }

    /** Opens the record's sketcher window, or brings it to the front. */
    private void show(int row) {
        JFrame w = windows.get(row);
        if (w != null) {
            w.toFront();
            return;
        }
        // The original is kept so that accept can copy its document's fields onto the edited
        // molecule.
        Molecule orig = provider.getMolecule(row);
        SketchPane editor = new SketchPane();
        editor.setMol(orig);
        // The title counts rows from 1 while the name keeps the zero-based row: row 0 gives "cell
        // 1" and "sketchInView0".
        w = new JFrame("Edit structure of cell " + (row + 1));
        w.setName("sketchInView" + row);
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                accept(row, editor, orig);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel(row);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        w.add(editor, BorderLayout.CENTER);
        w.add(buttons, BorderLayout.SOUTH);
        // Default disposing is off so that the close box goes through cancel, like the Cancel
        // button.
        w.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        w.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel(row);
            }
        });
        // Stored before pack and setVisible, so the map holds the window from the moment it
        // exists.
        windows.put(row, w);
        w.pack();
        w.setLocationRelativeTo(panel);
        w.setVisible(true);
    }

    /** Hands the edited molecule back and puts the cell back; bad text is reported and the window stays. */
    private void accept(int row, SketchPane editor, Molecule orig) {
        Molecule mol;
        try {
            // If the edited structure cannot be read, the error is shown and the window stays open
            // with the user's edits.
            mol = editor.getMol();
        } catch (IOException | IllegalArgumentException ex) {
            panel.getErrorDisplay().error("Cannot read the structure: " + ex.getMessage(), ex);
            return;
        }
        // An unchanged molecule skips the field copy and the closing event, but still goes back to
        // the provider with changed set to false.
        boolean changed = editor.isChanged();
        if (changed) {
            MolPanel.keepFields(orig != null ? orig.getDocument() : null, mol);
            JFrame w = windows.get(row);
            // Tells the view handler that this named window is closing, passing the window as both
            // the event source and the second argument.
            panel.getViewHandler().handlePropertyChange(
                    new PropertyChangeEvent(w, "windowClosing", null, w.getName()), w);
        }
        provider.setMolecule(row, mol, changed);
        // The cell is put back only after the provider holds the new molecule; the argument array
        // has the same {null, row, FALSE} shape that cancel uses.
        panel.callback("setMol", new Object[] {null, row, Boolean.FALSE});
    }

    /**
     * Puts the cell back without touching the provider, so the molecule stays as it was before
     * editing.
     */
    private void cancel(int row) {
        panel.callback("removeSketch", new Object[] {null, row, Boolean.FALSE});
    }
}
