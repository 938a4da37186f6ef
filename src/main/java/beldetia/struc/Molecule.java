package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportModule;

/**
 * A molecule: a graph with a name, a chiral flag and abbreviated groups.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    private String name = "";
    private boolean chiral;
    private boolean guiContracted;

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

    public void setGUIContracted(boolean c) {
        guiContracted = c;
    }

    /** A copy of the atoms and bonds, without the document. */
    public Molecule cloneMolecule() {
        Molecule m = newInstance();
        copyGraphTo(m);
        m.name = name;
        m.chiral = chiral;
        m.guiContracted = guiContracted;
        return m;
    }

    protected Molecule newInstance() {
        return new Molecule();
    }

    /** The molecule as text in the given format (mrv, mol, sdf, smiles, xyz). */
    public String toFormat(String fmt) {
        try {
            MolExportModule ex = MFileFormatUtil.createExportModule(fmt);
            String s = (String) ex.open(fmt);
            s += (String) ex.convert(this);
            return s + (String) ex.close();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
