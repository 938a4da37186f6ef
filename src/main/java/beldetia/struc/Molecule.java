package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportModule;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: a graph with a name, a chiral flag and abbreviated groups.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    private String name = "";
    private boolean chiral;
    private boolean guiContracted;
    private final List<Sgroup> sgroups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public boolean isAbsStereo() {
        return chiral;
    }

    public void setAbsStereo(boolean chiral) {
        this.chiral = chiral;
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    /**
     * Whether the superatom groups are shown contracted or expanded as each
     * one's expanded flag says; if not, they are all expanded, at once.
     */
    public void setGUIContracted(boolean c) {
        guiContracted = c;
        if (!c) {
            for (Sgroup g : sgroups) {
                g.expand(this);
            }
        }
    }

    /** The superatom groups (the live list). */
    public List<Sgroup> getSgroups() {
        return sgroups;
    }

    /** A copy of the atoms and bonds, without the document. */
    public Molecule cloneMolecule() {
        Molecule m = newInstance();
        copyGraphTo(m);
        Map<MolAtom, MolAtom> am = new IdentityHashMap<>();
        Map<MolBond, MolBond> bm = new IdentityHashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            am.put(atoms.get(i), m.atoms.get(i));
        }
        for (int i = 0; i < bonds.size(); i++) {
            bm.put(bonds.get(i), m.bonds.get(i));
        }
        for (Sgroup g : sgroups) {
            m.sgroups.add(g.cloneFor(am, bm));
        }
        m.name = name;
        m.chiral = chiral;
        m.guiContracted = guiContracted;
        return m;
    }

    protected Molecule newInstance() {
        return new Molecule();
    }

    /** This molecule, or, if it shows groups contracted, a copy with them expanded: what is written out. */
    public Molecule withGroupsExpanded() {
        for (Sgroup g : sgroups) {
            if (g.isContracted()) {
                Molecule c = cloneMolecule();
                c.setGUIContracted(false);
                return c;
            }
        }
        return this;
    }

    /**
     * The molecule as text in the given format (mrv, mol, sdf, smiles, xyz).
     * @throws IllegalArgumentException for an unknown format or if the
     *         molecule cannot be written in it
     */
    public String toFormat(String fmt) {
        MolExportModule ex = MFileFormatUtil.createExportModule(fmt);
        if (ex == null) {
            throw new IllegalArgumentException("Unknown molecule format: " + fmt);
        }
        try {
            String s = (String) ex.open(fmt);
            s += (String) ex.convert(this);
            return s + (String) ex.close();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
