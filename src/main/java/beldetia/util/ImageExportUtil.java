/*
 * Turns display settings into a one-line export parameter string and paints MRV text into an EMF
 * file from such a string. mergeProperties gathers the atom size, the non-null GUI properties and
 * the width and height. createImageExporterParameter layers given properties over the document's
 * GUI properties and writes them as format:key=value pairs sorted by key. generateEMFToFile parses
 * the pairs back from after the first colon and sets up a painter from them. The string is the
 * only link between the two halves, so its keys and separators must stay in step on both sides.
 */
package beldetia.util;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Image export helpers for the EMF export: the display settings as an
 * export parameter string (<code>format:key=value,...</code>), and painting
 * MRV text into an EMF file with them.
 */
public class ImageExportUtil {
    /** The display settings and the image size as export parameters. */
    public static Properties mergeProperties(UserSettings us, MPropertyContainer gui, Rectangle size) {
        Properties p = new Properties();
        p.setProperty("atomSize", String.valueOf(us.getAtomSize()));
        // A null container adds nothing, and null values are skipped because Properties does not
        // accept null.
        if (gui != null) {
            for (String k : gui.getKeys()) {
                if (gui.getString(k) != null) {
                    p.setProperty(k, gui.getString(k));
                }
            }
        }
        // atomSize is set first, so a GUI key of that name replaces it, while w and h come last
        // and win over GUI keys of the same name.
        p.setProperty("w", String.valueOf(size.width));
        p.setProperty("h", String.valueOf(size.height));
        return p;
    }

    /**
     * The parameters as a string for {@link #generateEMFToFile}; the
     * document's own display settings fill in those the properties lack.
     */
    public static String createImageExporterParameter(Properties p, String format, MDocument doc) {
        Properties all = new Properties();
        MPropertyContainer gui = doc != null ? doc.getGUIProperties() : null;
        if (gui != null) {
            for (String k : gui.getKeys()) {
                if (gui.getString(k) != null) {
                    all.setProperty(k, gui.getString(k));
                }
            }
        }
        // The document's values go in first and putAll copies p over them, so p wins on any shared
        // key: a document colorScheme=cpk and p colorScheme=mono give mono.
        all.putAll(p);
        StringBuilder sb = new StringBuilder(format).append(':');
        // The TreeSet sorts the keys, so equal settings always give the same string; the comma is
        // left out while the last character is the colon, as it is right after the prefix, so
        // {w=400, h=300} with format emf gives emf:h=300,w=400.
        for (String k : new TreeSet<>(all.stringPropertyNames())) {
            sb.append(sb.charAt(sb.length() - 1) == ':' ? "" : ",").append(k).append('=').append(all.getProperty(k));
        }
        return sb.toString();
    }

    /** Paints the MRV text into an EMF file; true if it was written. */
    public static boolean generateEMFToFile(String mrv, String settings, String path) {
        Properties p = new Properties();
        // Everything up to the first colon is dropped; without a colon indexOf gives -1 and the
        // whole string is parsed. Pairs are split at commas and then at their first '=', so a
        // value may hold '='; a piece with no '=' or an empty key (eq 0) is ignored.
        for (String kv : settings.substring(settings.indexOf(':') + 1).split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                p.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        try {
            // Only the first imported molecule is drawn, and an import that yields no molecules
            // reports false.
            Molecule[] mols = MolImporter.importMols(mrv, "mrv");
            if (mols == null || mols.length == 0) {
                return false;
            }
            // The molecule's own document is used when it has one, so its document settings are
            // kept; otherwise a new document wraps it.
            MDocument doc = mols[0].getDocument() != null ? mols[0].getDocument() : new MDocument(mols[0]);
            MolPainterCommon common = new MolPainterCommon();
            common.setRendering(p.getProperty("rendering", common.getRendering()));
            common.setColorScheme(p.getProperty("colorScheme", common.getColorScheme()));
            // implicitH is matched by its position in MolPanel.IMPLICITH_LEVELS; a missing or
            // unknown value gives -1 and leaves the default level.
            int level = Arrays.asList(MolPanel.IMPLICITH_LEVELS).indexOf(p.getProperty("implicitH"));
            if (level >= 0) {
                common.setImplicitHLevel(level);
            }
            MolPainter painter = new MolPainter(common);
            // Absent keys fall back to atom size 0.4, a white background, no transparency and 400
            // x 400; a malformed number or color throws and ends in the catch below.
            painter.setAtomSize(Double.parseDouble(p.getProperty("atomSize", "0.4")));
            painter.setBackground(Color.decode(p.getProperty("background", "#ffffff")));
            painter.setTransparent(Boolean.parseBoolean(p.getProperty("transbg")));
            Dimension d = new Dimension(Integer.parseInt(p.getProperty("w", "400")), Integer.parseInt(p.getProperty("h", "400")));
            // Bounds come from the document and the screen is set to the target size before
            // maxScale picks the scale for that size.
            painter.setBoundsFor(doc);
            painter.setScreen(d);
            painter.setScale(painter.maxScale(d));
            ExportGraphics eg = new ExportGraphics(new File(path), "emf", d, null);
            painter.paintDocument(eg.getGraphics2D(null), doc, null);
            eg.close();
            return true;
        } catch (Exception ex) {
            System.err.println("Cannot write the EMF file " + path + ": " + ex);
            return false;
        }
    }
}
