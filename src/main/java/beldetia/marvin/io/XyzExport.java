package beldetia.marvin.io;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Writes molecules as XYZ frames: the atom count, the name, and one line
 * <code>Symbol x y z</code> per atom (z is 0 unless the molecule is 3D).
 * Implicit hydrogens are not written; atoms that are no element are written
 * as X.
 */
public class XyzExport extends MolExportModule {
    public Object open(String fmt) throws MolExportException {
        return "";
    }

    public Object convert(Molecule mol) throws MolExportException {
        mol = mol.withGroupsExpanded();
        StringBuilder sb = new StringBuilder();
        sb.append(mol.getAtomCount()).append('\n');
        sb.append(MolExport.oneLine(mol.getName())).append('\n');
        boolean is3d = mol.getDim() == 3;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            String sym = atno > 0 && atno <= 118 ? a.getSymbol() : "X";
            sb.append(String.format(Locale.ROOT, "%-2s %14.8f %14.8f %14.8f\n",
                    sym, a.getX(), a.getY(), is3d ? a.getZ() : 0.0));
        }
        return sb.toString();
    }

    public Object close() throws MolExportException {
        return "";
    }
}
