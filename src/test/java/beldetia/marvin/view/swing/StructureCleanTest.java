/*
 * Checks the panel's 2D and 3D clean actions, choosing a conformer and wedge cleaning, plus the
 * failure messages from MDocStorage. The static open helper, which StructureEditTest also uses,
 * builds a frameless panel from inline molecule text on the event thread. It then polls until the
 * last expected record has a document. The panel tests act through ViewPanelEditTest.edt and
 * inspect each cell's primary molecule with assertClean2d and assertClean3d. The last two tests
 * use an MDocStorage directly, with no panel at all.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.ViewPanelEditTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.StructureOps;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clean 2D, Clean 3D, Clean wedge bonds and Select conformer. */
class StructureCleanTest {
    @TempDir
    Path tmp;

    /**
     * Each panel test assigns this field. Tests that use only a storage leave it null, so close
     * skips destroy for them.
     */
    private ViewPanel vp;


    /** A panel showing the molecules of the text, once its records are loaded. */
    static ViewPanel open(Path tmp, String smiles, int records) throws Exception {
        Properties p = new Properties();
        p.setProperty("rows", "1");
        p.setProperty("cols", "3");
        p.setProperty("mol", smiles);
        UserSettings us = new UserSettings(tmp.resolve("settings.properties").toFile());
        // This is an array so that the event-thread lambda can hand the new panel back.
        ViewPanel[] vp = new ViewPanel[1];
        edt(() -> {
            vp[0] = new ViewPanel(null, 2, us);
            vp[0].setProperties(p);
            vp[0].startstop(false);
        });
        // Only the last record is awaited: for 3 records the loop waits on cell 2. Between sleeps,
        // the empty edt call lets the event thread finish the work queued before it.
        int last = records - 1;
        for (int i = 0; i < 100 && vp[0].getDocument(last) == null; i++) {
            Thread.sleep(100);
            edt(() -> { });
        }
        assertNotNull(vp[0].getDocument(last));
        return vp[0];
    }

    @AfterEach
    void close() throws Exception {
        if (vp != null) {
            edt(() -> vp.destroy());
        }
    }

    private Molecule mol(int cell) {
        return vp.getDocument(cell).getPrimaryMolecule();
    }

    /** Dimension 2, all z 0 and no two atoms closer than half a bond. */
    private static void assertClean2d(Molecule m) {
        assertEquals(2, m.getDim());
        // The length of bond 0 is the reference: every pair of atoms, each visited once because j
        // > i, must be more than half of that length apart.
        double bond = m.getBond(0).getLength();
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(0, m.getAtom(i).getZ());
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                assertTrue(m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()) > bond / 2);
            }
        }
    }

    /** Dimension 3 and every bond between 1.1 and 1.6 Angstroms. */
    private static void assertClean3d(Molecule m) {
        assertEquals(3, m.getDim());
        // Every bond must be between 1.1 and 1.6, a range that covers single, double and aromatic
        // bonds between heavy atoms.
        for (MolBond b : m.getBondArray()) {
            assertTrue(b.getLength() > 1.1 && b.getLength() < 1.6, "bond length " + b.getLength());
        }
    }

    @Test
    void cleanSelectedCellIn3dAnd2dAndChooseConformer() throws Exception {
        vp = open(tmp, "C[C@H](N)C(=O)O\nCCCCCO\nc1ccccc1C(=O)O", 3);
        // The first argument is the dimension and the second is the cell. Only cell 1 turns 3D,
        // and cell 0 keeps dimension 2.
        edt(() -> vp.cleanActionPerformed(3, 1));
        assertClean3d(mol(1));
        assertEquals(2, mol(0).getDim());

        // At least two conformers are needed, so that choosing index 1 tests something other than
        // the first result.
        List<Molecule> confs = StructureOps.conformers(mol(1), 4, "mm2", null);
        assertTrue(confs.size() > 1);
        // choose puts the chosen conformer's coordinates into cell 1, so atom 5 ends exactly where
        // it is in confs.get(1), at distance 0.
        edt(() -> new ShowConformers(1, mol(1), vp, vp.getErrorDisplay()).choose(confs.get(1)));
        assertEquals(0, confs.get(1).getAtom(5).getLocation().distance(mol(1).getAtom(5).getLocation()));

        edt(() -> {
            // Both cells are cleaned in 2D with ring templates switched off, which turns cell 1
            // back from 3D.
            vp.setClean2dOpts("notemplates");
            vp.cleanActionPerformed(2, 1);
            vp.cleanActionPerformed(2, 0);
        });
        assertClean2d(mol(1));
        assertClean2d(mol(0));
        // Cell 0 has one stereocentre ("[C@H]"), so a 2D clean must leave exactly one wedged bond.
        int wedges = 0;
        for (MolBond b : mol(0).getBondArray()) {
            wedges += b.getStereo() != 0 ? 1 : 0;
        }
        assertEquals(1, wedges);
        // clean2dWedgeBonds is expected to change only bond stereo, so atom 1 must end up at the
        // position it had before.
        DPoint3 xy = mol(0).getAtom(1).getLocation();
        edt(() -> vp.clean2dWedgeBonds(0, mol(0)));
        assertEquals(0, xy.distance(mol(0).getAtom(1).getLocation()));
    }

    @Test
    void cleanAllRecordsWithTheChosenForceField() throws Exception {
        vp = open(tmp, "CCO\nC1CCCCC1N\nc1ccccc1C(=O)O", 3);
        edt(() -> {
            // The force field chosen here must also be stored in the user settings. doClean(3)
            // cleans every record, not just one cell.
            vp.setClean3dOpts("mmff94");
            vp.doClean(3);
        });
        assertEquals("mmff94", vp.getUserSettings().getClean3dOpts());
        for (int i = 0; i < 3; i++) {
            assertClean3d(mol(i));
        }
    }

    @Test
    void layoutWithoutRingTemplatesAndCagesIn3d() throws Exception {
        vp = open(tmp, "C1C2CC3CC1CC(C2)C3\nC12C3C4C1C5C2C3C45", 2);
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                vp.cleanActionPerformed(2, 0);
            }
        });
        // The position is kept as a string so that it can be compared after the second clean. A
        // different layout shows that the "notemplates" option changed the 2D result.
        String xy = mol(0).getAtom(5).getLocation().toString();
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                vp.setClean2dOpts("notemplates");
                vp.cleanActionPerformed(2, 0);
            }
        });
        assertNotEquals(xy, mol(0).getAtom(5).getLocation().toString());
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                vp.doClean(3);
            }
        });
        // For both cages, every atom pair, bonded pairs included, must be more than 1.4 apart
        // after the 3D clean, so no atoms collapse inside the cage.
        for (int c = 0; c < 2; c++) {
            assertClean3d(mol(c));
            for (int i = 0; i < mol(c).getAtomCount(); i++) {
                for (int j = i + 1; j < mol(c).getAtomCount(); j++) {
                    assertTrue(mol(c).getAtom(i).getLocation().distance(mol(c).getAtom(j).getLocation()) > 1.4);
                }
            }
        }
    }

    @Test
    void aMoleculeTheBuilderRefusesComesBackAsTheMessage() throws Exception {
        // A one-slot storage holding a molecule with a uranium atom. clean returns false and
        // writes the reason into rerr[0], and the molecule stays 2D.
        MDocStorage st = new MDocStorage(1);
        Molecule m = MolImporter.importMols("CC[U]", "smiles")[0];
        st.setMainDoc(0, m.getDocument());
        String[] rerr = new String[1];
        assertFalse(st.clean(0, null, 3, "mm2", null, rerr));
        assertTrue(rerr[0].startsWith("Cannot clean"), rerr[0]);
        assertEquals(2, m.getDim());
    }

    @Test
    void aFailedDearomatizeSaysDearomatize() throws Exception {
        // A five-membered carbon ring with only aromatic bonds. An odd ring has no alternating
        // single/double assignment, so dearomatizing it cannot succeed.
        Molecule m = new Molecule();
        for (int i = 0; i < 5; i++) {
            m.add(new MolAtom(6));
        }
        for (int i = 0; i < 5; i++) {
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % 5), MolBond.AROMATIC));
        }
        MDocStorage st = new MDocStorage(1);
        st.setMainDoc(0, new MDocument(m));
        String[] rerr = new String[1];
        // false as the third argument asks for dearomatization, which is why the message starts
        // with "Cannot dearomatize".
        assertFalse(st.aromatize(0, null, false, 1, rerr));
        assertTrue(rerr[0].startsWith("Cannot dearomatize"), rerr[0]);
    }
}
