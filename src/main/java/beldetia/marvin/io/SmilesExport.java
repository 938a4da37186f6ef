package beldetia.marvin.io;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Writes molecules as isomeric SMILES with CDK, one line per molecule: the
 * SMILES, then a space and the name if it has one. Stereo centers are taken
 * from the wedges (2D) or the coordinates (3D); atom maps are kept.
 */
public class SmilesExport extends MolExportModule {
    public Object open(String fmt) throws MolExportException {
        return "";
    }

    public Object convert(Molecule mol) throws MolExportException {
        String smiles;
        try {
            IAtomContainer ac = CdkConverter.toCdk(mol);
            int flavor = SmiFlavor.Isomeric | SmiFlavor.AtomAtomMap;
            if (!CdkConverter.kekulize(ac)) {
                flavor |= SmiFlavor.UseAromaticSymbols;
            }
            smiles = new SmilesGenerator(flavor).create(ac);
        } catch (CDKException | RuntimeException e) {
            throw new MolExportException("Cannot write the molecule as SMILES: " + e.getMessage(), e);
        }
        String name = MolExport.oneLine(mol.getName());
        return name.isEmpty() ? smiles + "\n" : smiles + " " + name + "\n";
    }

    public Object close() throws MolExportException {
        return "";
    }
}
