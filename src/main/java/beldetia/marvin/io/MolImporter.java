package beldetia.marvin.io;

import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads molecules from text or files: MOL, SDF, SMILES, MRV and XYZ. Each
 * molecule read gets its own document, which keeps the input format and, for
 * SDF, the record's data fields.
 */
public class MolImporter {
    /** How much of the text the format detection looks at. */
    private static final int HEAD_SIZE = 64 * 1024;

    /** How many lines the SMILES detection parses. */
    private static final int SMILES_SNIFF_LINES = 10;

    /** How many atom lines the XYZ detection checks. */
    private static final int XYZ_SNIFF_ATOMS = 10;

    /**
     * Finds the format of molecule text.
     * @param text the text
     * @param nameHint a file name whose extension hints at the format, or null
     * @return mol, sdf, smiles, mrv or xyz; null if the text is no molecule
     */
    public static String detectFormat(String text, String nameHint) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String hint = formatOfName(nameHint);
        if (hint != null && matches(text, hint)) {
            return hint;
        }
        if (looksLikeMrv(text)) {
            return "mrv";
        }
        if (RgfileReader.isRgfile(text)) {
            return "rgf";
        }
        if (looksLikeMdl(text)) {
            return isMultiRecord(text) ? "sdf" : "mol";
        }
        if (looksLikeXyz(text)) {
            return "xyz";
        }
        if (looksLikeSmiles(text)) {
            return "smiles";
        }
        return null;
    }

    /**
     * The format that the extension of a file name stands for.
     * @return mol, sdf, smiles, mrv, xyz, or null for another extension
     */
    public static String formatOfName(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || name.indexOf('/', dot) >= 0 || name.indexOf('\\', dot) >= 0) {
            return null;
        }
        return normalizeFormat(name.substring(dot + 1));
    }

    /** The canonical name of a format or one of its aliases (sd, mdl, smi); null if unknown. */
    static String normalizeFormat(String fmt) {
        switch (fmt.trim().toLowerCase(Locale.ROOT)) {
            case "mol":
            case "mdl":
                return "mol";
            case "sdf":
            case "sd":
                return "sdf";
            case "smiles":
            case "smi":
                return "smiles";
            case "mrv":
                return "mrv";
            case "xyz":
                return "xyz";
            case "rgf":
                return "rgf";
            default:
                return null;
        }
    }

    private static boolean matches(String text, String fmt) {
        switch (fmt) {
            case "mrv":
                return looksLikeMrv(text);
            case "mol":
                return looksLikeMdl(text) && !isMultiRecord(text);
            case "sdf":
                return looksLikeMdl(text);
            case "xyz":
                return looksLikeXyz(text);
            default:
                return looksLikeSmiles(text);
        }
    }

    private static String head(String text) {
        return text.length() > HEAD_SIZE ? text.substring(0, HEAD_SIZE) : text;
    }

    /** The complete lines of the head of the text. */
    private static String[] headLines(String text) {
        String head = head(text);
        if (head.length() < text.length()) {
            int nl = head.lastIndexOf('\n');
            head = nl > 0 ? head.substring(0, nl) : head;
        }
        return head.split("\r?\n|\r", -1);
    }

    private static boolean looksLikeMrv(String text) {
        String h = head(text).trim();
        return h.startsWith("<") && (h.contains("<cml") || h.contains("<MDocument") || h.contains("<molecule"));
    }

    /** A counts line as the 4th line: with a V2000 or V3000 stamp, or else followed by "M  END". */
    private static boolean looksLikeMdl(String text) {
        String[] lines = headLines(text);
        if (lines.length < 4) {
            return false;
        }
        String counts = lines[3];
        if (counts.contains("V2000") || counts.contains("V3000")) {
            return true;
        }
        return counts.matches("[ \\d]{2}\\d[ \\d]{2}\\d.*") && hasLine(text, "M  END");
    }

    /** Several connection tables, a "$$$$" line or data fields. */
    private static boolean isMultiRecord(String text) {
        int end = text.indexOf("M  END");
        if (end < 0) {
            return false;
        }
        return text.indexOf("M  END", end + 6) >= 0 || hasLine(text, "$$$$")
                || text.indexOf("\n>", end) >= 0;
    }

    private static boolean hasLine(String text, String line) {
        for (int i = text.indexOf(line); i >= 0; i = text.indexOf(line, i + 1)) {
            boolean start = i == 0 || text.charAt(i - 1) == '\n' || text.charAt(i - 1) == '\r';
            int e = i + line.length();
            if (start && (e == text.length() || Character.isWhitespace(text.charAt(e)))) {
                return true;
            }
        }
        return false;
    }

    /** An atom count line, a comment line and atom lines "Symbol x y z". */
    private static boolean looksLikeXyz(String text) {
        String[] lines = headLines(text);
        int i = 0;
        while (i < lines.length && lines[i].trim().isEmpty()) {
            i++;
        }
        if (i >= lines.length) {
            return false;
        }
        int n = XyzImport.parseCount(lines[i]);
        if (n <= 0 || i + 2 >= lines.length) {
            return false;
        }
        for (int k = 0; k < Math.min(n, XYZ_SNIFF_ATOMS) && i + 2 + k < lines.length; k++) {
            if (XyzImport.parseAtom(lines[i + 2 + k]) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first lines all start with valid SMILES. A one-letter SMILES
     * followed by several words ("I like chemistry") is taken for prose.
     */
    private static boolean looksLikeSmiles(String text) {
        SmilesParser sp = new SmilesParser(CdkConverter.builder());
        int checked = 0;
        for (String line : headLines(text)) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words[0].length() == 1 && words.length > 2) {
                return false;
            }
            try {
                sp.parseSmiles(s);
            } catch (InvalidSmilesException | RuntimeException e) {
                return false;
            }
            if (++checked == SMILES_SNIFF_LINES) {
                break;
            }
        }
        return checked > 0;
    }

    /**
     * Reads every molecule of the text; the frames of a multi-frame XYZ text.
     * Each molecule has its own document with the input format set.
     * @param format the format, or null to detect it
     * @throws IOException if the text is no molecule in the format
     */
    public static Molecule[] importMols(String text, String format) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            throw new IOException("No molecule: the text is empty");
        }
        String fmt = format != null ? normalizeFormat(format) : detectFormat(text, null);
        if (fmt == null) {
            if (format != null) {
                throw new IOException("Unknown molecule format \"" + format + "\"");
            }
            throw new IOException("The text is not a molecule in a known format (MOL, SDF, SMILES, MRV or XYZ)");
        }
        Molecule[] mols;
        switch (fmt) {
            case "mol":
                checkMdl(text, "MOL");
                mols = new Molecule[] {MdlImport.readMol(text)};
                break;
            case "sdf":
                checkMdl(text, "SDF");
                mols = MdlImport.readSdf(text);
                break;
            case "mrv":
                mols = MrvImport.read(text);
                break;
            case "xyz":
                mols = XyzImport.read(text);
                break;
            case "rgf":
                mols = new Molecule[] {RgfileReader.read(text)};
                new MDocument(mols[0]).setInputFormat("mol");
                break;
            default:
                mols = readSmiles(text);
                break;
        }
        if (mols.length == 0) {
            throw new IOException("No molecule found in the " + fmt.toUpperCase(Locale.ROOT) + " text");
        }
        return mols;
    }

    private static void checkMdl(String text, String fmt) throws IOException {
        if (!looksLikeMdl(text)) {
            throw new IOException("Not a " + fmt + " file: no MDL connection table found");
        }
    }

    /** Reads every molecule of a file. */
    public static Molecule[] readFile(File f, String format) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        String fmt = format != null ? format : detectFormat(text, f.getName());
        if (fmt == null) {
            throw new IOException(f.getName() + " is not a molecule file in a known format"
                    + " (MOL, SDF, SMILES, MRV or XYZ)");
        }
        try {
            return importMols(text, fmt);
        } catch (IOException e) {
            throw new IOException(f.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads one molecule per non-empty line: the SMILES, then optionally
     * whitespace and the name. Coordinates are generated in 2D.
     */
    private static Molecule[] readSmiles(String text) throws IOException {
        SmilesParser sp = new SmilesParser(CdkConverter.builder());
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        List<Molecule> mols = new ArrayList<>();
        String[] lines = text.split("\r?\n|\r");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            IAtomContainer ac;
            try {
                ac = sp.parseSmiles(line);
            } catch (InvalidSmilesException | RuntimeException e) {
                throw new IOException("SMILES line " + (i + 1) + ": " + e.getMessage(), e);
            }
            try {
                sdg.generateCoordinates(ac);
            } catch (CDKException | RuntimeException e) {
                for (IAtom a : ac.atoms()) {
                    a.setPoint2d(null);
                }
            }
            Molecule m = CdkConverter.fromCdk(ac);
            new MDocument(m).setInputFormat("smiles");
            mols.add(m);
        }
        return mols.toArray(new Molecule[0]);
    }
}
