/*
 * Checks the panel as an embedded component. Startup parameters for selection and atom/bond sets
 * reach the loaded document, callback("getMol") returns a copy, and text dropped on a cell is
 * imported. open builds the panel on the event thread from name/value pairs and records the name
 * of every property-change event it fires. waitMol polls until a cell holds a non-empty document.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panel embedded in a program and drops on its cells. */
class ViewPanelBeanTest {
    @TempDir
    Path tmp;

    private ViewPanel vp;
    /**
     * Names of the panel's property-change events, such as "doc0" when cell 0 receives its
     * document.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Parameters must come as name, value pairs. They are applied before startstop(false).
     */
    private void open(String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        SwingUtilities.invokeAndWait(() -> {
            vp = new ViewPanel(null, 2, new UserSettings(tmp.resolve("s.properties").toFile()));
            vp.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
            vp.setProperties(p);
            vp.startstop(false);
        });
    }

    private Molecule waitMol(int cell) throws Exception {
        // Waits up to 100 times 100 ms for a non-empty document. The empty invokeAndWait calls let
        // queued event-thread work finish.
        for (int i = 0; i < 100 && (vp.getDocument(cell) == null || vp.getDocument(cell).isEmpty()); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        SwingUtilities.invokeAndWait(() -> { }); // the event thread ends the update that set the document
        assertNotNull(vp.getDocument(cell));
        return vp.getDocument(cell).getPrimaryMolecule();
    }

    @Test
    void selectionAndSetParametersReachTheDocument() throws Exception {
        // Atom numbers in the parameters are 1-based. "selection0" selects a[0] and a[1], "set0.1"
        // puts a[2] and a[3] into atom set 1, and "bondSet0.2" puts the bond between atoms 1 and 2
        // into bond set 2. Everything else stays in set 0.
        open("rows", "1", "cols", "2", "mol", "CCCO", "selection0", "1,2", "set0.1", "3,4", "bondSet0.2", "1-2");
        Molecule m = waitMol(0);
        MolAtom[] a = m.getAtomArray();
        assertTrue(a[0].isSelected() && a[1].isSelected() && !a[2].isSelected());
        assertEquals(0, a[1].getSetSeq());
        assertEquals(1, a[2].getSetSeq());
        assertEquals(1, a[3].getSetSeq());
        assertEquals(2, m.getBondTo(a[0], a[1]).getSetSeq());
        assertEquals(0, m.getBondTo(a[1], a[2]).getSetSeq());
        assertTrue(events.contains("doc0"));

        // selectAtom takes 0-based indices: atom 3 is the fourth atom.
        SwingUtilities.invokeAndWait(() -> vp.selectAtom(0, 3, true));
        assertTrue(vp.getDocument(0).getPrimaryMolecule().getAtom(3).isSelected());
    }

    @Test
    void getMolReturnsACopyAndDroppedTextLoads() throws Exception {
        open("rows", "1", "cols", "2", "mol", "CCO");
        Molecule m = waitMol(0);
        // Removing an atom from the returned molecule must leave the cell's molecule at its 3
        // atoms, so callback hands out an independent copy.
        Molecule copy = (Molecule) vp.callback("getMol", Integer.valueOf(0));
        assertNotSame(m, copy);
        copy.removeAtom(copy.getAtom(0));
        assertEquals(3, vp.getDocument(0).getPrimaryMolecule().getAtomCount());

        // Dropping benzene's SMILES on cell 1 loads a 6-atom molecule. Text of only blanks is
        // refused and importData returns false.
        assertTrue(vp.getCanvas(1).getDnD().importData(new StringSelection("c1ccccc1")));
        assertEquals(6, waitMol(1).getAtomCount());
        assertFalse(vp.getCanvas(1).getDnD().importData(new StringSelection("  ")));
    }
}
