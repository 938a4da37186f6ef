package beldetia.marvin.io;

import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.iterator.IteratingSDFReader;

/**
 * Reads MOL files and SDF records with CDK. The chiral flag of the counts
 * line becomes the absolute stereo flag of the molecule; the data fields of
 * an SDF record become the properties of its document, in file order.
 */
public final class MdlImport {
    /** Reads a MOL file (V2000, or V3000 if the counts line says so). */
    public static Molecule readMol(String text) throws IOException {
        boolean v3000 = isV3000(text);
        IAtomContainer ac;
        try {
            if (v3000) {
                try (MDLV3000Reader r = new MDLV3000Reader(new StringReader(text))) {
                    ac = r.read(CdkConverter.builder().newAtomContainer());
                }
            } else {
                try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(text))) {
                    ac = r.read(CdkConverter.builder().newAtomContainer());
                }
            }
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot read MOL file: " + e.getMessage(), e);
        }
        if (ac == null) {
            throw new IOException("Cannot read MOL file: no connection table found");
        }
        Molecule m = CdkConverter.fromCdk(ac);
        m.setAbsStereo(chiralFlag(text));
        new MDocument(m).setInputFormat("mol");
        return m;
    }

    /** Reads every record of an SDF text. */
    public static Molecule[] readSdf(String text) throws IOException {
        List<Molecule> mols = new ArrayList<>();
        List<String> records = splitRecords(text);
        for (int i = 0; i < records.size(); i++) {
            try {
                Molecule m = readRecord(records.get(i));
                if (m != null) {
                    mols.add(m);
                }
            } catch (IOException e) {
                throw new IOException("SDF record " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        return mols.toArray(new Molecule[0]);
    }

    /**
     * The records of an SDF text, each ending with its <code>$$$$</code>
     * line; blank records are left out.
     */
    public static List<String> splitRecords(String text) {
        List<String> records = new ArrayList<>();
        StringBuilder rec = new StringBuilder();
        boolean content = false;
        try (BufferedReader r = new BufferedReader(new StringReader(text))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                rec.append(line).append('\n');
                if (line.trim().equals("$$$$")) {
                    if (content) {
                        records.add(rec.toString());
                    }
                    rec.setLength(0);
                    content = false;
                } else if (!line.trim().isEmpty()) {
                    content = true;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // cannot happen with a string
        }
        if (content) {
            records.add(rec.toString());
        }
        return records;
    }

    /**
     * Reads one SDF record into a molecule with its own document.
     * @return null if the record is blank
     */
    public static Molecule readRecord(String record) throws IOException {
        if (record.trim().isEmpty() || record.trim().equals("$$$$")) {
            return null;
        }
        IAtomContainer ac;
        try (IteratingSDFReader r = new IteratingSDFReader(new StringReader(record), CdkConverter.builder())) {
            if (!r.hasNext()) {
                throw new IOException("not a valid MDL connection table");
            }
            ac = r.next();
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        Molecule m = CdkConverter.fromCdk(ac);
        m.setAbsStereo(chiralFlag(record));
        MDocument doc = new MDocument(m);
        doc.setInputFormat("sdf");
        MPropertyContainer props = doc.getProperties();
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (!key.startsWith("cdk:") && e.getValue() != null) {
                props.set(key, e.getValue().toString());
            }
        }
        return m;
    }

    /** The chiral flag of the counts line of an MDL molfile (V2000 or V3000). */
    public static boolean chiralFlag(String molfile) {
        String[] lines = molfile.split("\r?\n|\r", -1);
        if (lines.length < 4) {
            return false;
        }
        String counts = lines[3];
        if (counts.contains("V3000")) {
            for (String line : lines) {
                if (line.startsWith("M  V30 COUNTS")) {
                    String[] f = line.substring(13).trim().split("\\s+");
                    return f.length > 4 && f[4].equals("1");
                }
            }
            return false;
        }
        return counts.length() >= 15 && counts.substring(12, 15).trim().equals("1");
    }

    /** Whether the counts line (the 4th line) of the molfile says V3000. */
    static boolean isV3000(String molfile) {
        String[] lines = molfile.split("\r?\n|\r", 5);
        return lines.length >= 4 && lines[3].contains("V3000");
    }
}
