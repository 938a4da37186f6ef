/*
 * Checks the panel's aromatize, explicit-hydrogen, S-group contract/expand and bond-regeneration
 * actions. Each test loads inline molecule text with StructureCleanTest.open and runs the action
 * on the event thread through ViewPanelEditTest.edt. It then checks atom and bond counts in the
 * cell documents. The selected cell index decides the scope: with cell 0 selected only that cell
 * changes, and with -1 every record changes. close destroys the panel after each test.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.ViewPanelEditTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aromatize, explicit hydrogens, S-groups and peptide labels, regenerate bonds. */
class StructureEditTest {
    @TempDir
    Path tmp;

    private ViewPanel vp;

    @AfterEach
    void close() throws Exception {
        edt(() -> vp.destroy());
    }

    private Molecule mol(int cell) {
        return vp.getDocument(cell).getPrimaryMolecule();
    }

    /**
     * Counts the bonds of molecule m whose type equals the given bond type constant.
     */
    private static int bonds(Molecule m, int type) {
        int n = 0;
        for (MolBond b : m.getBondArray()) {
            n += b.getType() == type ? 1 : 0;
        }
        return n;
    }

    @Test
    void aromatizeTheSelectedCellAndHydrogenizeAllRecords() throws Exception {
        vp = StructureCleanTest.open(tmp, "OC(=O)c1ccccc1\nCCO", 2);
        edt(() -> {
            vp.setSelectedCellIndex(0);
            // Only the selected cell is aromatized. Benzoic acid gets its 6 ring bonds marked
            // aromatic.
            vp.doAromatize(true);
        });
        assertEquals(6, bonds(mol(0), MolBond.AROMATIC));
        // Dearomatizing gives a Kekulé form: 3 ring double bonds plus the C=O make 4.
        edt(() -> vp.doAromatize(false));
        assertEquals(0, bonds(mol(0), MolBond.AROMATIC));
        assertEquals(4, bonds(mol(0), MolBond.DOUBLE));

        edt(() -> {
            // With no cell selected, hydrogens are added to all records. Benzoic acid goes from 9
            // to 15 atoms (6 H), and ethanol from 3 to 9 atoms (6 H).
            vp.setSelectedCellIndex(-1);
            vp.doHydrogenize(true);
        });
        assertEquals(15, mol(0).getAtomCount());
        assertEquals(9, mol(1).getAtomCount());
        // Atom 8 is the last hydrogen added to ethanol. Its bond length must lie within 0.5 of
        // 1.54.
        MolAtom h = mol(1).getAtom(8);
        assertEquals(1, h.getAtno());
        assertEquals(1.54, h.getBonds()[0].getLength(), 0.5);
        // Removing the hydrogens restores 9 and 3 atoms. Ethanol's terminal carbon then carries
        // its 3 hydrogens implicitly.
        edt(() -> vp.doHydrogenize(false));
        assertEquals(9, mol(0).getAtomCount());
        assertEquals(3, mol(1).getAtomCount());
        assertEquals(3, mol(1).getAtom(0).getImplicitHcount());
    }

    @Test
    void contractAndExpandAnAminoAcidGroup() throws Exception {
        // The molfile is alanine: 6 atoms and 5 bonds, with a superatom S-group "Ala" over atoms
        // 1–5. Atom 6 (O) stays outside, and bond 5 (atoms 4–6) is the crossing bond, so
        // contracting leaves 2 atoms and 1 bond.
        String mol = "\n  test\n\n  6  5  0  0  0  0  0  0  0  0999 V2000\n"
            + atom(0, 0, "N") + atom(1.3, 0.75, "C") + atom(1.3, 2.25, "C") + atom(2.6, 0, "C")
            + atom(2.6, -1.5, "O") + atom(3.9, 0.75, "O")
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  2  4  1  0  0  0  0\n"
            + "  4  5  2  0  0  0  0\n  4  6  1  0  0  0  0\n"
            + "M  STY  1   1 SUP\nM  SAL   1  5   1   2   3   4   5\nM  SBL   1  1   5\nM  SMT   1 Ala\nM  END\n";
        vp = StructureCleanTest.open(tmp, mol, 1);
        edt(() -> vp.doContractSgroup(null));
        assertEquals(2, mol(0).getAtomCount());
        assertEquals(1, mol(0).getBondCount());
        MolAtom ala = mol(0).getAtom(0);
        assertEquals("Ala", ala.getAlias());
        // The false flag gives the one-letter code "A", and the true flag gives the three-letter
        // alias "Ala".
        assertEquals("A", Sgroup.displayLabel(ala, false));
        assertEquals("Ala", Sgroup.displayLabel(ala, true));
        edt(() -> { // the menu shows the code in use
            vp.setPeptideDisplayType("1-letter");
            vp.setDispoptsMenuItems();
        });
        // Index 0 of the peptide display actions must be the selected one after choosing
        // "1-letter".
        assertEquals(0, vp.getCommonActions().getDispOptsActions().getPeptideDisplayActions().getSelectedIndex());

        edt(() -> {
            vp.setSelectedCellIndex(0);
            // Expanding restores all 6 atoms and 5 bonds, and the first atom no longer carries the
            // alias.
            vp.doExpandSgroup(null);
        });
        assertEquals(6, mol(0).getAtomCount());
        assertEquals(5, mol(0).getBondCount());
        assertNull(mol(0).getAtom(0).getAlias());
    }

    /**
     * Builds a V2000 atom line: x, y and z each 10 wide with 4 decimals, the symbol left-justified
     * in 3 columns, then zero fields; %n ends the line.
     */
    private static String atom(double x, double y, String sym) {
        return String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n", x, y, 0.0, sym);
    }

    @Test
    void regenerateTheBondsOfAnXyzMolecule() throws Exception {
        // XYZ text: the atom count, a comment line, then an element and its coordinates for each
        // atom.
        vp = StructureCleanTest.open(tmp, "3\nwater\nO 0.0 0.0 0.0\nH 0.757 0.586 0.0\nH -0.757 0.586 0.0\n", 1);
        edt(() -> {
            // All bonds are removed first, so doRegenBonds must rebuild them from distances alone.
            // Each of the 2 bonds has an atomic-number sum of 9, which means it joins O (8) to H
            // (1), never H to H.
            mol(0).removeAllBonds();
            vp.setSelectedCellIndex(0);
            vp.doRegenBonds();
        });
        assertEquals(2, mol(0).getBondCount());
        for (MolBond b : mol(0).getBondArray()) {
            assertEquals(9, b.getAtom1().getAtno() + b.getAtom2().getAtno());
        }
    }
}
