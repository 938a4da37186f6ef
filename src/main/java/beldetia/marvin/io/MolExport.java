package beldetia.marvin.io;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringWriter;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;

/**
 * Writes molecules as MDL V2000 molfiles with CDK. Aromatic bonds are written
 * in a Kekulé form when one exists, as bond type 4 otherwise; the chiral flag
 * of the counts line is the absolute stereo flag of the molecule. Several
 * molecules are separated by <code>$$$$</code> lines, as in SDF.
 */
public class MolExport extends MolExportModule {
    /** How many molecules were converted. */
    private int count;

    public Object open(String fmt) throws MolExportException {
        return "";
    }

    public Object convert(Molecule mol) throws MolExportException {
        return (count++ > 0 ? "$$$$\n" : "") + molBlock(mol);
    }

    public Object close() throws MolExportException {
        return "";
    }

    /** The molfile of the molecule, ending with its "M  END" line. */
    public static String molBlock(Molecule mol) throws MolExportException {
        String text;
        try {
            IAtomContainer ac = CdkConverter.toCdk(mol);
            ac.setProperty(CDKConstants.TITLE, oneLine(mol.getName()));
            boolean kekule = CdkConverter.kekulize(ac);
            StringWriter sw = new StringWriter();
            try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                w.setWriteAromaticBondTypes(!kekule);
                w.write(ac);
            }
            text = sw.toString();
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolExportException("Cannot write the molecule as MOL: " + e.getMessage(), e);
        }
        return withChiralFlag(text, mol.isAbsStereo());
    }

    /** The molfile with the chiral flag (columns 13-15 of the counts line) set. */
    static String withChiralFlag(String molfile, boolean chiral) {
        int start = 0;
        for (int i = 0; i < 3; i++) {
            start = molfile.indexOf('\n', start) + 1;
            if (start == 0) {
                return molfile;
            }
        }
        if (start + 15 > molfile.length() || molfile.substring(start, start + 15).indexOf('\n') >= 0) {
            return molfile;
        }
        return molfile.substring(0, start + 12) + (chiral ? "  1" : "  0") + molfile.substring(start + 15);
    }

    /** The text with its line breaks replaced by spaces. */
    static String oneLine(String s) {
        return s == null ? "" : s.replaceAll("[\r\n]+", " ").trim();
    }
}
