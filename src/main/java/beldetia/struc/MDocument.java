/*
 * Holds one or more molecules plus document-level data: input format, data fields, page settings,
 * display properties, 64 atom and 64 bond set colors, and checker marks. Constructing it links
 * every molecule back to this document, and more than one molecule makes it a movie whose current
 * frame is the primary molecule. Setting a set's RGB also marks that set as specified, while the
 * mode setters leave the RGB alone. cloneDocument copies the molecules, fields, page settings,
 * frame index and set colors; cloneMainMolecule returns the current molecule of such a copy.
 */
package beldetia.struc;

import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document: its primary molecule (or the frames of a movie), the format it
 * was read from, its data fields, page settings, atom and bond set colors and
 * checker marks.
 */
public class MDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Number of atom and bond sets. */
    public static final int SET_COUNT = 64;

    /** Set color modes: not set, an RGB value. */
    public static final int SETCOLOR_UNSET = 0;
    public static final int SETCOLOR_SPECIFIED = 1;

    /**
     * Never replaced after construction; getPrimaryMolecules and getAllMolecules both return this
     * same array.
     */
    private Molecule[] molecules;
    /**
     * Null for a single-molecule document, in which case the primary molecule is molecules[0].
     */
    private MMoleculeMovie movie;
    private String inputFormat;
    private MPropertyContainer properties = new MPropertyContainer();
    private PageSettings pageSettings = new PageSettings();
    private MPropertyContainer guiProperties = new MPropertyContainer();
    /**
     * Indexed by set number from 0 to SET_COUNT-1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] atomSetRGB = new int[SET_COUNT];
    private final int[] atomSetColorMode = new int[SET_COUNT];
    private final int[] bondSetRGB = new int[SET_COUNT];
    private final int[] bondSetColorMode = new int[SET_COUNT];
    /**
     * Transient and created by the first addCheckerMark, so it is null after deserializing or
     * clearing, and getCheckerMarks then returns an empty array.
     */
    private transient List<CheckerMark> checkerMarks;

    public MDocument(Molecule m) {
        this(new Molecule[] {m});
    }

    /** A document of several molecules is a movie of them. */
    public MDocument(Molecule[] mols) {
        // The caller's array is kept as given and must hold at least one molecule, since the
        // primary molecule is read from index 0.
        molecules = mols;
        if (mols.length > 1) {
            movie = new MMoleculeMovie(mols);
        }
        for (Molecule m : mols) {
            m.setDocument(this);
        }
    }

    public Molecule getPrimaryMolecule() {
        // With a movie, the primary molecule follows the current frame, so it can change between
        // calls.
        return movie != null ? movie.getMolecule(movie.getCurrentFrameIndex()) : molecules[0];
    }

    public Molecule[] getPrimaryMolecules() {
        return molecules;
    }

    public Molecule[] getAllMolecules() {
        return molecules;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return getPrimaryMolecule();
    }

    public MMoleculeMovie getMoleculeMovie() {
        return movie;
    }

    public boolean isEmpty() {
        Molecule m = getPrimaryMolecule();
        // A null primary molecule also counts as empty.
        return m == null || m.isEmpty();
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public MPropertyContainer getProperties() {
        return properties;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public void setPageSettings(PageSettings ps) {
        // Null is replaced with fresh default settings, so getPageSettings never returns null.
        pageSettings = ps != null ? ps : new PageSettings();
    }

    /** Display settings stored with the document, such as those read from an MRV file. */
    public MPropertyContainer getGUIProperties() {
        return guiProperties;
    }

    public void setGUIProperties(MPropertyContainer props) {
        guiProperties = props != null ? props : new MPropertyContainer();
    }

    public DPoint3 calcCenter() {
        return getPrimaryMolecule().calcCenter();
    }

    /** The center, stored in dest if it is not null. */
    public DPoint3 calcCenter(DPoint3 dest) {
        DPoint3 c = calcCenter();
        if (dest == null) {
            return c;
        }
        // The center's values are copied into dest, so the caller keeps its own object.
        dest.set(c.x, c.y, c.z);
        return dest;
    }

    public int getAtomSetRGB(int n) {
        return atomSetRGB[n];
    }

    public void setAtomSetRGB(int n, int rgb) {
        atomSetRGB[n] = rgb;
        // Setting a color also switches the set's mode to SETCOLOR_SPECIFIED, so no separate mode
        // call is needed.
        atomSetColorMode[n] = SETCOLOR_SPECIFIED;
    }

    public int getAtomSetColorMode(int n) {
        return atomSetColorMode[n];
    }

    public void setAtomSetColorMode(int n, int mode) {
        atomSetColorMode[n] = mode;
    }

    public int getBondSetRGB(int n) {
        return bondSetRGB[n];
    }

    public void setBondSetRGB(int n, int rgb) {
        bondSetRGB[n] = rgb;
        bondSetColorMode[n] = SETCOLOR_SPECIFIED;
    }

    public int getBondSetColorMode(int n) {
        return bondSetColorMode[n];
    }

    public void setBondSetColorMode(int n, int mode) {
        bondSetColorMode[n] = mode;
    }

    public void addCheckerMark(CheckerMark m) {
        if (checkerMarks == null) {
            checkerMarks = new ArrayList<>();
        }
        checkerMarks.add(m);
    }

    public void clearCheckerMarks() {
        checkerMarks = null;
    }

    public CheckerMark[] getCheckerMarks() {
        // Each call returns a new array, so changing it does not change the document's marks.
        return checkerMarks == null ? new CheckerMark[0] : checkerMarks.toArray(new CheckerMark[0]);
    }

    /** A deep copy: molecules, fields, page settings and set colors. */
    public MDocument cloneDocument() {
        Molecule[] ms = new Molecule[molecules.length];
        for (int i = 0; i < ms.length; i++) {
            ms[i] = molecules[i].cloneMolecule();
        }
        // The constructor links the copied molecules to the new document and gives it its own
        // movie when there are several molecules.
        MDocument d = new MDocument(ms);
        if (movie != null) {
            // The same frame stays current, so the copy's primary molecule matches this one's.
            d.movie.setCurrentFrameIndex(movie.getCurrentFrameIndex());
        }
        // GUI properties and checker marks are not copied; the copy starts with empty ones.
        d.inputFormat = inputFormat;
        d.properties = properties.cloneContainer();
        d.pageSettings = pageSettings.cloneSettings();
        System.arraycopy(atomSetRGB, 0, d.atomSetRGB, 0, SET_COUNT);
        System.arraycopy(atomSetColorMode, 0, d.atomSetColorMode, 0, SET_COUNT);
        System.arraycopy(bondSetRGB, 0, d.bondSetRGB, 0, SET_COUNT);
        System.arraycopy(bondSetColorMode, 0, d.bondSetColorMode, 0, SET_COUNT);
        return d;
    }

    /** A copy of the primary molecule in a copy of this document. */
    public Molecule cloneMainMolecule() {
        return cloneDocument().getPrimaryMolecule();
    }

    /**
     * Marks atoms and bonds in a color, such as the highlighted or marked atom.
     */
    public static class CheckerMark implements Serializable {
        private static final long serialVersionUID = 1L;

        private final MolAtom[] atoms;
        private final MolBond[] bonds;
        private final Color color;

        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, Color color) {
            // Null atom or bond lists become empty arrays, so getAtoms never returns null.
            this.atoms = atoms != null ? atoms : new MolAtom[0];
            this.bonds = bonds != null ? bonds : new MolBond[0];
            this.color = color;
        }

        public MolAtom[] getAtoms() {
            return atoms;
        }

        public Color getColor() {
            return color;
        }
    }
}
