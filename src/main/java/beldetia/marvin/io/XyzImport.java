package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.config.Elements;

/**
 * Reads XYZ files: one or more frames, each a line with the atom count, a
 * comment line (the molecule name) and one line <code>Symbol x y z</code> per
 * atom. Bonds are guessed from the distances: two atoms are bonded if they
 * are closer than the sum of their covalent radii plus a tolerance.
 */
public final class XyzImport {
    /** Added to the sum of the covalent radii when guessing bonds, in angstroms. */
    public static final double BOND_TOLERANCE = 0.45;

    /** Reads every frame; each gets its own document. */
    public static Molecule[] read(String text) throws IOException {
        String[] lines = text.split("\r?\n|\r", -1);
        List<Molecule> frames = new ArrayList<>();
        int i = 0;
        while (true) {
            while (i < lines.length && lines[i].trim().isEmpty()) {
                i++;
            }
            if (i >= lines.length) {
                break;
            }
            int n = parseCount(lines[i]);
            if (n < 0) {
                throw new IOException("XYZ line " + (i + 1) + ": an atom count was expected, not \""
                        + lines[i].trim() + "\"");
            }
            if (i + 1 >= lines.length) {
                throw new IOException("XYZ frame " + (frames.size() + 1) + " has no comment line");
            }
            Molecule m = new Molecule();
            m.setName(lines[i + 1].trim());
            for (int k = 0; k < n; k++) {
                int ln = i + 2 + k;
                MolAtom a = ln < lines.length ? parseAtom(lines[ln]) : null;
                if (a == null) {
                    throw new IOException("XYZ line " + (ln + 1) + ": atom " + (k + 1) + " of " + n
                            + " was expected as \"Symbol x y z\"");
                }
                m.add(a);
            }
            i += 2 + n;
            m.setDim(3);
            addBonds(m);
            new MDocument(m).setInputFormat("xyz");
            frames.add(m);
        }
        if (frames.isEmpty()) {
            throw new IOException("No XYZ frame found");
        }
        return frames.toArray(new Molecule[0]);
    }

    /** The atom count of a count line, or -1 if it is none. */
    static int parseCount(String line) {
        try {
            int n = Integer.parseInt(line.trim());
            return n >= 0 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The atom of a line "Symbol x y z [more columns]", or null if it is none. */
    static MolAtom parseAtom(String line) {
        String[] f = line.trim().split("\\s+");
        if (f.length < 4) {
            return null;
        }
        int atno = atomicNumber(f[0]);
        if (atno <= 0) {
            return null;
        }
        try {
            double x = Double.parseDouble(f[1]);
            double y = Double.parseDouble(f[2]);
            double z = Double.parseDouble(f[3]);
            MolAtom a = new MolAtom(atno, x, y, z);
            a.setImplicitHcount(0);
            return a;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The atomic number of an element symbol in any case, or of a number; 0 if unknown. */
    private static int atomicNumber(String s) {
        if (s.matches("\\d+")) {
            int n = Integer.parseInt(s);
            return n > 0 && n <= 118 ? n : 0;
        }
        if (!s.matches("[A-Za-z]{1,3}")) {
            return 0;
        }
        String sym = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
        return Elements.ofString(sym).number();
    }

    /** Bonds every pair of atoms closer than their covalent radii plus the tolerance. */
    public static void addBonds(Molecule m) {
        int n = m.getAtomCount();
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            Double cr = Elements.ofNumber(m.getAtom(i).getAtno()).covalentRadius();
            r[i] = cr != null ? cr : -1;
        }
        for (int i = 0; i < n; i++) {
            if (r[i] < 0) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                if (r[j] < 0) {
                    continue;
                }
                MolAtom b = m.getAtom(j);
                double max = r[i] + r[j] + BOND_TOLERANCE;
                double dx = a.getX() - b.getX();
                if (dx > max || -dx > max) {
                    continue;
                }
                double dy = a.getY() - b.getY();
                double dz = a.getZ() - b.getZ();
                if (dx * dx + dy * dy + dz * dz < max * max) {
                    m.add(new MolBond(a, b, MolBond.SINGLE));
                }
            }
        }
    }
}
