package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Writes molecules as text in one format: <code>open</code> gives the
 * header, <code>convert</code> one molecule (record), <code>close</code> the
 * trailer.
 */
public abstract class MolExportModule {
    /** The header of the output in the given format. */
    public abstract Object open(String fmt) throws MolExportException;

    /** One molecule as text. */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /** The end of the output. */
    public abstract Object close() throws MolExportException;
}
