/*
 * Serializes molecules into MRV XML in three steps called in order: open, then convert once per
 * molecule, then close. open starts the cml root and resets the molecule counter, so molecule IDs
 * restart at m1 for each export. Each convert writes one MDocument holding the group-expanded
 * molecule, the document's data fields, page settings when multi-page is on, and display settings.
 * Display settings set through setGlobalGUIProperties override each document's own for every later
 * convert. Values written as zero or left at their computed default are omitted, and MrvImport
 * reads them back to the same values.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.CdkConverter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes molecules in MRV, the XML format of the program: <code>open</code>
 * gives <code>&lt;cml&gt;</code>, each <code>convert</code> one
 * <code>MDocument</code> element with the molecule, the data fields of its
 * document, its page settings if multi-page is enabled and the display
 * settings, and <code>close</code> gives <code>&lt;/cml&gt;</code>.
 * Read by {@link MrvImport}.
 */
public class MrvExport extends MolExportModule {
    /**
     * When non-null, this replaces the display settings of every converted document.
     */
    private MPropertyContainer guiProperties;
    /**
     * The number of molecules converted since the last open; it numbers the molID values.
     */
    private int molCount;

    /** Display settings to write into the file, or null. */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        guiProperties = props;
    }

    public Object open(String fmt) throws MolExportException {
        molCount = 0;
        return "<cml>\n";
    }

    public Object convert(Molecule mol) throws MolExportException {
        // The molecule returned by withGroupsExpanded is what gets written, and its document is
        // used below.
        mol = mol.withGroupsExpanded();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<MDocument>\n");
            sb.append("  <MChemicalStruct>\n");
            // The prefix increment gives the first molecule after open the ID m1.
            writeMolecule(mol, "m" + (++molCount), sb);
            sb.append("  </MChemicalStruct>\n");
            MDocument doc = mol.getDocument();
            if (doc != null) {
                writeProperties("propertyList", doc.getProperties(), sb);
                PageSettings ps = doc.getPageSettings();
                // Page settings are written only when multi-page is on; otherwise the reader
                // leaves the document's page settings unchanged.
                if (ps.isMultiPageEnabled()) {
                    sb.append("  <MPageSettings enabled=\"true\"")
                            .append(attr("rows", ps.getRowCount()))
                            .append(attr("columns", ps.getColumnCount()))
                            .append(attr("width", num(ps.getWidth())))
                            .append(attr("height", num(ps.getHeight())))
                            .append(attr("selectedPage", ps.getSelectedPage()))
                            .append("/>\n");
                }
            }
            // The global settings win; then the document's own are used; with neither, no
            // guiProperties element is written.
            MPropertyContainer gui = guiProperties != null ? guiProperties
                    : doc != null ? doc.getGUIProperties() : null;
            if (gui != null) {
                writeProperties("guiProperties", gui, sb);
            }
            return sb.append("</MDocument>\n").toString();
        } catch (RuntimeException e) {
            // Runtime failures while building the text are reported as MolExportException with the
            // cause kept.
            throw new MolExportException("Cannot write the molecule as MRV: " + e.getMessage(), e);
        }
    }

    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    private static void writeMolecule(Molecule mol, String id, StringBuilder sb) {
        sb.append("    <molecule").append(attr("molID", id));
        if (!mol.getName().isEmpty()) {
            sb.append(attr("title", mol.getName()));
        }
        // A title is written only when non-empty, while absStereo is always written as true or
        // false.
        sb.append(attr("absStereo", mol.isAbsStereo())).append(">\n");
        int dim = mol.getDim();
        // The sums are indexed like the atoms and are used only to decide whether the implicit
        // hydrogen count needs writing.
        double[] sums = CdkConverter.bondOrderSums(mol);
        // The identity map gives each atom object its own ID, even when two atoms compare equal.
        Map<MolAtom, String> ids = new IdentityHashMap<>();
        sb.append("      <atomArray>\n");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            String aid = "a" + (i + 1);
            ids.put(a, aid);
            int atno = a.getAtno();
            // R-group atoms are written as R, and atom numbers outside 1..118 as the wildcard *,
            // which the reader turns back into atom number 0.
            String sym = atno == MolAtom.RGROUP ? "R" : atno > 0 && atno <= 118 ? a.getSymbol() : "*";
            sb.append("        <atom").append(attr("id", aid)).append(attr("elementType", sym));
            // A dimension other than 2 or 3 writes no coordinates at all.
            if (dim == 3) {
                sb.append(attr("x3", num(a.getX()))).append(attr("y3", num(a.getY())))
                        .append(attr("z3", num(a.getZ())));
            } else if (dim == 2) {
                sb.append(attr("x2", num(a.getX()))).append(attr("y2", num(a.getY())));
            }
            // Zero values are left out; the reader treats missing integer attributes as 0, so they
            // round-trip.
            optional(sb, "formalCharge", a.getCharge());
            optional(sb, "radical", a.getRadical());
            optional(sb, "mrvMap", a.getAtomMap());
            optional(sb, "rgroupRef", a.getRgroup());
            optional(sb, "mrvSetSeq", a.getSetSeq());
            if (a.getAlias() != null && !a.getAlias().isEmpty()) {
                sb.append(attr("mrvAlias", a.getAlias()));
            }
            // The count is written only when it differs from the computed one. For example, a
            // computed 3 with a stored 2 writes mrvImplicitH="2", while a stored 3 writes nothing.
            if (a.getImplicitHcount() != CdkConverter.implicitHydrogens(a, sums[i])) {
                sb.append(attr("mrvImplicitH", a.getImplicitHcount()));
            }
            sb.append("/>\n");
        }
        sb.append("      </atomArray>\n");
        sb.append("      <bondArray>\n");
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            String id1 = ids.get(b.getAtom1());
            String id2 = ids.get(b.getAtom2());
            // A bond whose atoms are not in the atom array has no IDs and is skipped.
            if (id1 == null || id2 == null) {
                continue;
            }
            sb.append("        <bond").append(attr("atomRefs2", id1 + " " + id2))
                    .append(attr("order", b.getType() == MolBond.AROMATIC ? "A" : String.valueOf(b.getType())));
            optional(sb, "mrvSetSeq", b.getSetSeq());
            // Only UP and DOWN become bondStereo W or H; any other stereo value gives a
            // self-closing bond element.
            String stereo = b.getStereo() == MolBond.UP ? "W" : b.getStereo() == MolBond.DOWN ? "H" : null;
            if (stereo != null) {
                sb.append("><bondStereo>").append(stereo).append("</bondStereo></bond>\n");
            } else {
                sb.append("/>\n");
            }
        }
        sb.append("      </bondArray>\n");
        sb.append("    </molecule>\n");
    }

    /** The properties as an element of property/scalar children; nothing if there are none. */
    private static void writeProperties(String element, MPropertyContainer props, StringBuilder sb) {
        // An empty container writes no element at all.
        if (props.size() == 0) {
            return;
        }
        sb.append("  <").append(element).append(">\n");
        for (String key : props.getKeys()) {
            Object v = props.get(key);
            if (v == null) {
                continue;
            }
            // Keys and values are written as text via toString, so the reader gets strings back;
            // element text keeps quotes and line breaks unescaped.
            sb.append("    <property").append(attr("title", key)).append("><scalar>")
                    .append(escape(v.toString(), false)).append("</scalar></property>\n");
        }
        sb.append("  </").append(element).append(">\n");
    }

    private static void optional(StringBuilder sb, String name, int value) {
        if (value != 0) {
            sb.append(attr(name, value));
        }
    }

    private static String attr(String name, Object value) {
        // String.valueOf turns booleans into true or false and a null into the text null.
        return " " + name + "=\"" + escape(String.valueOf(value), true) + "\"";
    }

    /** A decimal number without exponent; 0.0 for -0.0. */
    static String num(double d) {
        // Adding 0.0 turns -0.0 into 0.0 under IEEE arithmetic and leaves every other value
        // unchanged.
        d += 0.0;
        String s = Double.toString(d);
        // Double.toString uses exponent form outside [1e-3, 1e7). For example, 1.0E-4 becomes
        // 0.00010 and 1.0E7 becomes 10000000; NaN and infinities never reach BigDecimal, which
        // cannot hold them.
        if (s.indexOf('E') >= 0 && !Double.isNaN(d) && !Double.isInfinite(d)) {
            s = BigDecimal.valueOf(d).toPlainString();
        }
        return s;
    }

    /**
     * The text with XML markup characters escaped and characters XML cannot
     * hold left out; in attributes also line breaks and tabs escaped.
     */
    static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    // Quotes need escaping only inside attributes, which are delimited by double
                    // quotes.
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\r':
                    // Carriage returns are always written as a reference, because XML parsers turn
                    // a literal CR into LF.
                    sb.append("&#13;");
                    break;
                case '\n':
                case '\t':
                    // In attributes a literal line break or tab would be normalized to a space
                    // when parsed, so it is written as a reference; for example, a newline becomes
                    // &#10;.
                    if (attribute) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
                    break;
                default:
                    // Other control characters below 0x20, and U+FFFE and U+FFFF, are dropped
                    // because XML 1.0 cannot hold them.
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
