package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Writes molecules in MRV, the XML format of the program.
 */
public class MrvExport extends MolExportModule {
    private MPropertyContainer guiProperties;

    /** Display settings to write into the file, or null. */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        guiProperties = props;
    }

    public Object open(String fmt) throws MolExportException {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public Object convert(Molecule mol) throws MolExportException {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }

    public Object close() throws MolExportException {
        throw new UnsupportedOperationException("placeholder: Save molecules and save images (J13, J14)");
    }
}
