package beldetia.struc.graphics;

import beldetia.struc.Molecule;

import java.io.Serializable;

/**
 * The frames of a molecule movie, such as a multi-frame XYZ file, and the
 * frame shown now.
 */
public class MMoleculeMovie implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Molecule[] frames;
    private int current;

    public MMoleculeMovie(Molecule[] frames) {
        this.frames = frames;
    }

    public int getMoleculeCount() {
        return frames.length;
    }

    public Molecule getMolecule(int i) {
        return frames[i];
    }

    public int getCurrentFrameIndex() {
        return current;
    }

    public void setCurrentFrameIndex(int i) {
        if (i >= 0 && i < frames.length) {
            current = i;
        }
    }
}
