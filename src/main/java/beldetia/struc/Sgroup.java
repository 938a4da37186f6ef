package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A superatom (abbreviation) S-group of a molecule: atoms that can be shown
 * as one atom labelled with the group's name. While the group is contracted,
 * its atoms and inner bonds are kept here and the molecule holds in their
 * place one pseudo atom (atomic number 0) whose alias is the label; the bonds
 * that leave the group are attached to that atom.
 */
public class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Three-letter and one-letter codes of the amino acids. */
    private static final String[] AMINO_ACIDS = {
        "Ala", "A", "Arg", "R", "Asn", "N", "Asp", "D", "Cys", "C", "Gln", "Q", "Glu", "E",
        "Gly", "G", "His", "H", "Ile", "I", "Leu", "L", "Lys", "K", "Met", "M", "Phe", "F",
        "Pro", "P", "Ser", "S", "Thr", "T", "Trp", "W", "Tyr", "Y", "Val", "V",
    };

    private String label;
    private String sgClass;
    private boolean expanded;
    private final List<MolAtom> atoms = new ArrayList<>();
    /** While contracted: the label atom, its place when contracted, inner bonds, leaving bonds' inner atoms. */
    private MolAtom pseudo;
    private DPoint3 anchor;
    private final List<MolBond> inner = new ArrayList<>();
    private final Map<MolBond, MolAtom> links = new IdentityHashMap<>();

    public Sgroup(String label) {
        this.label = label != null ? label : "";
    }

    public String getLabel() {
        return label;
    }

    public void setSgClass(String c) {
        sgClass = c;
    }

    /** Whether the group is to be shown with its atoms rather than its label. */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean e) {
        expanded = e;
    }

    /** The atoms of the group (while contracted, atoms that are not in the molecule). */
    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public boolean isContracted() {
        return pseudo != null;
    }

    /** The atom that stands for the contracted group, or null. */
    public MolAtom getPseudoAtom() {
        return pseudo;
    }

    /**
     * Replaces the group's atoms in the molecule by one pseudo atom at the
     * place of the atom that links the group to the rest (of its first atom if
     * none does, of the group's center if several do).
     * Atoms that left the molecule leave the group.
     * @return false if the group was contracted already or has no atoms
     */
    public boolean contract(MoleculeGraph m) {
        for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext();) {
            if (it.next().parent != m) {
                it.remove();
            }
        }
        if (pseudo != null || atoms.isEmpty()) {
            return false;
        }
        Map<MolAtom, Boolean> in = new IdentityHashMap<>();
        int idx = m.atoms.size();
        for (MolAtom a : atoms) {
            in.put(a, Boolean.TRUE);
            idx = Math.min(idx, m.atoms.indexOf(a));
        }
        MolAtom attach = atoms.get(0);
        for (MolBond b : m.bonds) {
            boolean i1 = in.containsKey(b.getAtom1()), i2 = in.containsKey(b.getAtom2());
            if (i1 && i2) {
                inner.add(b);
            } else if (i1 || i2) {
                MolAtom ia = i1 ? b.getAtom1() : b.getAtom2();
                if (links.isEmpty()) {
                    attach = ia;
                }
                links.put(b, ia);
            }
        }
        anchor = attach.getLocation();
        if (links.size() > 1) {
            anchor = new DPoint3();
            for (MolAtom a : atoms) {
                anchor.set(anchor.x + a.getX() / atoms.size(), anchor.y + a.getY() / atoms.size(),
                        anchor.z + a.getZ() / atoms.size());
            }
        }
        pseudo = new MolAtom(0);
        pseudo.setLocation(anchor);
        pseudo.setAlias(label);
        m.bonds.removeAll(inner);
        for (Map.Entry<MolBond, MolAtom> e : links.entrySet()) {
            e.getKey().replaceAtom(e.getValue(), pseudo);
        }
        m.atoms.removeAll(atoms);
        for (MolAtom a : atoms) {
            a.parent = null;
        }
        m.atoms.add(idx, pseudo);
        pseudo.parent = m;
        return true;
    }

    /**
     * Puts the group's atoms back in place of its pseudo atom, moved as the
     * pseudo atom was moved. If the pseudo atom left the molecule, so did the
     * group: its atoms are dropped.
     * @return false if the group was not contracted or its pseudo atom is gone
     */
    public boolean expand(MoleculeGraph m) {
        if (pseudo == null) {
            return false;
        }
        int idx = m.atoms.indexOf(pseudo);
        boolean ok = idx >= 0;
        if (ok) {
            double dx = pseudo.getX() - anchor.x, dy = pseudo.getY() - anchor.y, dz = pseudo.getZ() - anchor.z;
            for (MolAtom a : atoms) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
                a.parent = m;
            }
            m.atoms.remove(idx);
            m.atoms.addAll(idx, atoms);
            pseudo.parent = null;
            m.bonds.addAll(inner);
            MolAtom first = links.isEmpty() ? atoms.get(0) : links.values().iterator().next();
            for (MolBond b : m.bonds) {
                if (b.getAtom1() == pseudo || b.getAtom2() == pseudo) {
                    MolAtom ia = links.get(b);
                    b.replaceAtom(pseudo, ia != null ? ia : first);
                }
            }
        } else {
            atoms.clear();
        }
        pseudo = null;
        anchor = null;
        inner.clear();
        links.clear();
        return ok;
    }

    /**
     * A copy of the group for a copy of its molecule.
     * @param am the copies of the molecule's atoms
     * @param bm the copies of the molecule's bonds
     */
    Sgroup cloneFor(Map<MolAtom, MolAtom> am, Map<MolBond, MolBond> bm) {
        Sgroup g = new Sgroup(label);
        g.sgClass = sgClass;
        g.expanded = expanded;
        if (pseudo == null) {
            for (MolAtom a : atoms) {
                if (am.get(a) != null) {
                    g.atoms.add(am.get(a));
                }
            }
            return g;
        }
        Map<MolAtom, MolAtom> local = new IdentityHashMap<>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            local.put(a, c);
            g.atoms.add(c);
        }
        for (MolBond b : inner) {
            MolBond c = new MolBond(local.get(b.getAtom1()), local.get(b.getAtom2()), b.getType());
            c.setStereo(b.getStereo());
            c.setSetSeq(b.getSetSeq());
            g.inner.add(c);
        }
        for (Map.Entry<MolBond, MolAtom> e : links.entrySet()) {
            if (bm.get(e.getKey()) != null) {
                g.links.put(bm.get(e.getKey()), local.get(e.getValue()));
            }
        }
        g.pseudo = am.get(pseudo);
        g.anchor = new DPoint3(anchor);
        return g;
    }

    /**
     * The label to show for an atom: the alias, and for the atom of a
     * contracted amino acid group its one- or three-letter code.
     */
    public static String displayLabel(MolAtom a, boolean threeLetter) {
        if (a.getAlias() == null || !(a.getParent() instanceof Molecule)) {
            return a.getAlias();
        }
        for (Sgroup g : ((Molecule) a.getParent()).getSgroups()) {
            if (g.pseudo == a) {
                for (int i = 0; i < AMINO_ACIDS.length; i += 2) {
                    if (g.label.equals(AMINO_ACIDS[i]) || g.label.equals(AMINO_ACIDS[i + 1])) {
                        return AMINO_ACIDS[threeLetter ? i : i + 1];
                    }
                }
            }
        }
        return a.getAlias();
    }
}
