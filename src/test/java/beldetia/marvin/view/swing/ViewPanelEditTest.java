/*
 * Checks the Edit menu actions on a panel of three SDF records: copy/paste, Copy SMILES, Find and
 * Find Again, the Source editor and the sketcher. open writes the records to the temporary
 * directory and builds the panel with an ErrorDisplay that collects messages into errors instead
 * of showing them. It then waits until the third record loads. Dialogs are found by window name
 * and searched depth-first for a text field or a labelled button. The static edt helper and Step
 * interface are shared with the package's other tests for running checked code on the event
 * thread.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Edit menu: clipboard, Find, Source, Edit structure. */
class ViewPanelEditTest {
    @TempDir
    Path tmp;

    /**
     * Messages passed to the panel's error display. The tests check that a rejected paste or Apply
     * reports exactly one.
     */
    private final List<String> errors = new ArrayList<>();
    private ViewPanel vp;

    /**
     * Like Runnable, but run may throw checked exceptions.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step on the event thread and waits. A checked exception is wrapped in a
     * RuntimeException, which invokeAndWait rethrows as an InvocationTargetException, so the test
     * fails.
     */
    static void edt(Step s) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                s.run();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * A two-atom V2000 molfile: atom a1 at (0, 0) and a2 at (1.5, 0), joined by one single bond.
     */
    private static String mol(String a1, String a2) {
        return "rec\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 " + a1 + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 " + a2 + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  END\n";
    }

    private static String record(String a1, String a2, String name) {
        // Appends a NAME data field and the "$$$$" record terminator, so the three records can be
        // concatenated into one SDF.
        return mol(a1, a2) + "> <NAME>\n" + name + "\n\n$$$$\n";
    }

    /** A panel of three records (C-O alpha one, N-N beta, S-O Alpha two) with the NAME field shown. */
    private void open(String... params) throws Exception {
        File sdf = tmp.resolve("three.sdf").toFile();
        Files.writeString(sdf.toPath(), record("C", "O", "alpha one") + record("N", "N", "beta")
            + record("S", "O", "Alpha two"));
        Properties p = new Properties();
        p.setProperty("rows", "1");
        p.setProperty("cols", "3");
        p.setProperty("viewHandler", "GridBagView:NAME");
        p.setProperty("mol", sdf.getPath());
        // Extra parameters are applied after the defaults and replace them, as open("cols", "1")
        // does.
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        UserSettings us = new UserSettings(tmp.resolve("settings.properties").toFile());
        edt(() -> {
            vp = new ViewPanel(null, 2, us) {
                {
                    errorDisplay = new ErrorDisplay(this) {
                        public void error(String message, Throwable t) {
                            errors.add(message);
                        }
                    };
                }
            };
            vp.setProperties(p);
            vp.startstop(false);
        });
        // Waits up to 100 times 100 ms for the third record. Each empty edt call lets queued
        // event-thread work finish.
        for (int i = 0; i < 100 && vp.getDocument(2) == null; i++) {
            Thread.sleep(100);
            edt(() -> { });
        }
        assertNotNull(vp.getDocument(2));
    }

    @AfterEach
    void close() throws Exception {
        edt(() -> {
            // Every window is disposed, including Find, Source and sketcher windows the test
            // opened, so find never matches a window left over from an earlier test.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            if (vp != null) {
                vp.destroy();
            }
        });
    }

    private static String symbols(MDocument doc) {
        StringBuilder sb = new StringBuilder();
        for (MolAtom a : doc.getPrimaryMolecule().getAtomArray()) {
            sb.append(a.getSymbol());
        }
        return sb.toString();
    }

    /** The first component of the type in the named window (the text of a button). */
    private static <T extends Component> T find(String window, Class<T> type, String text) {
        for (Window w : Window.getWindows()) {
            if (w.isDisplayable() && window.equals(w.getName())) {
                T c = find(w, type, text);
                if (c != null) {
                    return c;
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in window " + window);
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            // A non-null text is compared with the button label, so a text is given only when type
            // is a button. With null, the first component of the type in depth-first order is
            // returned.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T r = find((Container) k, type, text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    void copyPasteAndCopySmiles() throws Exception {
        open();
        MDocument[] pasted = new MDocument[1];
        // The listener keeps the first pasted document so that the test can check it is the one
        // now in cell 1.
        vp.addMDocPasteListener((docs, cell) -> pasted[0] = docs[0]);
        edt(() -> {
            vp.setSelectedCellIndex(0);
            vp.doCopy();
            vp.setSelectedCellIndex(1);
            vp.doPaste();
        });
        // Cell 0's C-O replaced cell 1's N-N.
        assertEquals("CO", symbols(vp.getDocument(1)));
        assertSame(vp.getDocument(1), pasted[0]);

        // Cell 1 is still selected and now holds C-O. Only the first token of the clipboard text
        // is compared.
        edt(() -> vp.doCopySMILES());
        String smiles = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals("CO", smiles.trim().split("\\s+")[0]);

        MDocument before = vp.getDocument(2);
        edt(() -> {
            // Text that is not a molecule leaves cell 2's document unchanged and reports exactly
            // one error.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Hello, world!"), null);
            vp.setSelectedCellIndex(2);
            vp.doPaste();
        });
        assertSame(before, vp.getDocument(2));
        assertEquals(1, errors.size());
    }

    @Test
    void findAndFindAgainInTheFields() throws Exception {
        // With one column, only one record is on screen. The search text "ALPHA" matches "alpha
        // one" and "Alpha two".
        open("cols", "1");
        edt(() -> {
            vp.getFindAction().actionPerformed(null);
            find("findText", JTextComponent.class, null).setText("ALPHA");
            find("findText", AbstractButton.class, "Find").doClick();
        });
        assertEquals(-1, vp.getSelectedCellIndex());
        assertTrue(vp.getFindAction().isEnabled());
        assertTrue(vp.getFindAgainAction().isEnabled());
        // Find Again moves on to record 2 ("Alpha two"), which is then in visible cell 0 while
        // record 0 is no longer shown.
        edt(() -> vp.getFindAgainAction().actionPerformed(null));
        assertEquals(-1, vp.getVisibleCellIndex(0));
        assertEquals(0, vp.getVisibleCellIndex(2));
    }

    @Test
    void sourceAppliesTextThatParses() throws Exception {
        open();
        MDocument before = vp.getDocument(1);
        edt(() -> {
            vp.setSelectedCellIndex(1);
            vp.doSource();
            // The editor window for cell 1 is named "EditMolfileFrame-import1". Text that doesn't
            // parse keeps the old document and reports one error.
            find("EditMolfileFrame-import1", JTextComponent.class, null).setText("not a molfile");
            find("EditMolfileFrame-import1", AbstractButton.class, "Apply").doClick();
        });
        assertSame(before, vp.getDocument(1));
        assertEquals(1, errors.size());
        edt(() -> {
            // A valid molfile replaces the structure, while cell 1's NAME field "beta" is kept.
            find("EditMolfileFrame-import1", JTextComponent.class, null).setText(mol("P", "Cl"));
            find("EditMolfileFrame-import1", AbstractButton.class, "Apply").doClick();
        });
        assertEquals("PCl", symbols(vp.getDocument(1)));
        assertEquals("beta", vp.getDocument(1).getProperties().getString("NAME"));
    }

    @Test
    void sketcherHandsTheEditedMoleculeBack() throws Exception {
        // "editable" 2 lets a double click open the sketcher, whose window for cell 0 is
        // "sketchInView0".
        open("editable", "2");
        MDocument before = vp.getDocument(0);
        edt(() -> {
            vp.doubleClick(0);
            assertTrue(vp.isSketchOpened(0));
            find("sketchInView0", JTextComponent.class, null).setText("changed");
            // Cancel discards the edit: the document stays the same object and the sketch counts
            // as closed.
            find("sketchInView0", AbstractButton.class, "Cancel").doClick();
        });
        assertSame(before, vp.getDocument(0));
        assertTrue(!vp.isSketchOpened(0));
        edt(() -> {
            vp.setSelectedCellIndex(0);
            vp.doMsketch();
            JTextComponent t = find("sketchInView0", JTextComponent.class, null);
            // Changing the carbon's symbol field in the molfile text turns C-O into N-O. OK
            // applies it, and the NAME field "alpha one" survives.
            t.setText(t.getText().replace(" C   0", " N   0"));
            find("sketchInView0", AbstractButton.class, "OK").doClick();
        });
        assertEquals("NO", symbols(vp.getDocument(0)));
        assertEquals("alpha one", vp.getDocument(0).getProperties().getString("NAME"));
        assertTrue(!vp.isSketchOpened(0));
    }
}
