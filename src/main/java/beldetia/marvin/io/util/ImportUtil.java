package beldetia.marvin.io.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Iterator;

/**
 * Import helpers.
 */
public class ImportUtil {
    /**
     * Keeps the atoms and the label of each abbreviated group of the molecule
     * consistent: a group whose atoms (or label atom) left the molecule is
     * dropped, the label atom carries the group's label, and each group is
     * contracted or expanded as its expanded flag says (all expanded if the
     * molecule is not GUI-contracted).
     * @return whether the molecule has abbreviated groups
     */
    public static boolean fixAbbreviation(Molecule mol) {
        if (mol == null) {
            return false;
        }
        synchronized (mol.getLock()) {
            for (Iterator<Sgroup> it = mol.getSgroups().iterator(); it.hasNext();) {
                Sgroup g = it.next();
                boolean contract = mol.isGUIContracted() && !g.isExpanded();
                MolAtom p = g.getPseudoAtom();
                if (p != null && p.getParent() != mol) {
                    g.expand(mol);
                    it.remove();
                } else if (p != null && !contract) {
                    g.expand(mol);
                } else if (p != null) {
                    p.setAlias(g.getLabel());
                } else {
                    for (Iterator<MolAtom> ai = g.getAtoms().iterator(); ai.hasNext();) {
                        if (ai.next().getParent() != mol) {
                            ai.remove();
                        }
                    }
                    if (g.getAtoms().isEmpty()) {
                        it.remove();
                    } else if (contract) {
                        g.contract(mol);
                    }
                }
            }
            return !mol.getSgroups().isEmpty();
        }
    }
}
