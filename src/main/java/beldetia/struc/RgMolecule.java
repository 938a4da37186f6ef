package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An R-group query: the root structure and the R-group definitions, all in
 * one graph. The root's atoms come first; each definition lists its member
 * fragments, whose atoms carry attachment point orders; the root's R-atoms may
 * carry the order of their ligands.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {
    private static final long serialVersionUID = 1L;

    private final List<RgDef> definitions = new ArrayList<>();
    private final Map<MolAtom, Integer> attachments = new IdentityHashMap<>();
    private final Map<MolAtom, MolBond[]> ligandOrders = new IdentityHashMap<>();

    /** An R-group definition: its number, its logic and its member fragments. */
    public static class RgDef implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int rgroup;
        private final String occurrence;
        private final boolean restH;
        private final int ifThen;
        private final List<MolAtom[]> members = new ArrayList<>();

        /**
         * @param occurrence the occurrence, such as "&gt;0" or "1-3"
         * @param restH whether unmatched R-atoms are hydrogens
         * @param ifThen the R-group required when this one occurs, 0 for none
         */
        public RgDef(int rgroup, String occurrence, boolean restH, int ifThen) {
            this.rgroup = rgroup;
            this.occurrence = occurrence;
            this.restH = restH;
            this.ifThen = ifThen;
        }

        public int getRgroup() {
            return rgroup;
        }

        /** The atoms of each member fragment. */
        public List<MolAtom[]> getMembers() {
            return members;
        }

        /** The logic as one line, such as "R1 &gt;0, rest H, if R1 then R2". */
        public String getLogicText() {
            String s = "R" + rgroup + " " + occurrence;
            if (restH) {
                s += ", rest H";
            }
            return ifThen > 0 ? s + ", if R" + rgroup + " then R" + ifThen : s;
        }
    }

    public List<RgDef> getDefinitions() {
        return definitions;
    }

    /** Adds a definition whose members' atoms and bonds are already in this graph. */
    public void addDefinition(RgDef def) {
        definitions.add(def);
    }

    /** The attachment point order of a member atom: 1, 2, 3 (both) or 0 (none). */
    public int getAttachmentOrder(MolAtom a) {
        Integer o = attachments.get(a);
        return o != null ? o : 0;
    }

    public void setAttachmentOrder(MolAtom a, int order) {
        attachments.put(a, order);
    }

    /** The bonds of a root R-atom in the order of its ligands, or null. */
    public MolBond[] getLigandOrder(MolAtom rAtom) {
        return ligandOrders.get(rAtom);
    }

    public void setLigandOrder(MolAtom rAtom, MolBond[] bonds) {
        ligandOrders.put(rAtom, bonds);
    }

    /**
     * The root structure: the atoms that no definition holds, and their bonds.
     * It shares the atoms and bonds of this molecule.
     */
    public MoleculeGraph getRootG() {
        Map<MolAtom, Boolean> inDefs = new IdentityHashMap<>();
        for (RgDef d : definitions) {
            for (MolAtom[] m : d.members) {
                for (MolAtom a : m) {
                    inDefs.put(a, true);
                }
            }
        }
        Molecule root = new Molecule();
        for (MolAtom a : atoms) {
            if (!inDefs.containsKey(a)) {
                root.atoms.add(a);
            }
        }
        for (MolBond b : bonds) {
            if (!inDefs.containsKey(b.getAtom1()) && !inDefs.containsKey(b.getAtom2())) {
                root.bonds.add(b);
            }
        }
        root.setDim(getDim());
        root.setName(getName());
        root.setAbsStereo(isAbsStereo());
        root.setDocument(getDocument());
        return root;
    }

    protected Molecule newInstance() {
        return new RgMolecule();
    }

    /** A copy with the definitions, attachment points and ligand orders. */
    public Molecule cloneMolecule() {
        RgMolecule m = (RgMolecule) super.cloneMolecule();
        Map<MolAtom, MolAtom> am = new HashMap<>();
        Map<MolBond, MolBond> bm = new HashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            am.put(atoms.get(i), m.atoms.get(i));
        }
        for (int i = 0; i < bonds.size(); i++) {
            bm.put(bonds.get(i), m.bonds.get(i));
        }
        for (RgDef d : definitions) {
            RgDef c = new RgDef(d.rgroup, d.occurrence, d.restH, d.ifThen);
            for (MolAtom[] member : d.members) {
                MolAtom[] cm = new MolAtom[member.length];
                for (int i = 0; i < cm.length; i++) {
                    cm[i] = am.get(member[i]);
                }
                c.members.add(cm);
            }
            m.definitions.add(c);
        }
        for (Map.Entry<MolAtom, Integer> e : attachments.entrySet()) {
            m.attachments.put(am.get(e.getKey()), e.getValue());
        }
        for (Map.Entry<MolAtom, MolBond[]> e : ligandOrders.entrySet()) {
            MolBond[] bs = e.getValue();
            MolBond[] cb = new MolBond[bs.length];
            for (int i = 0; i < bs.length; i++) {
                cb[i] = bm.get(bs[i]);
            }
            m.ligandOrders.put(am.get(e.getKey()), cb);
        }
        return m;
    }
}
