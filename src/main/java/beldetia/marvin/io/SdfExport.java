package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Writes molecules as SDF records: the molfile, the data fields of the
 * molecule's document as <code>&gt; &lt;KEY&gt;</code> items, and the
 * <code>$$$$</code> line.
 */
public class SdfExport extends MolExport {
    public Object convert(Molecule mol) throws MolExportException {
        StringBuilder sb = new StringBuilder(molBlock(mol));
        MDocument doc = mol.getDocument();
        if (doc != null) {
            MPropertyContainer props = doc.getProperties();
            for (String key : props.getKeys()) {
                String value = props.getString(key);
                if (value == null) {
                    continue;
                }
                value = value.replace("\r\n", "\n").replace('\r', '\n');
                while (value.endsWith("\n")) {
                    value = value.substring(0, value.length() - 1);
                }
                sb.append("> <").append(oneLine(key)).append(">\n");
                sb.append(value).append("\n\n");
            }
        }
        return sb.append("$$$$\n").toString();
    }
}
