/*
 * Parses MRV text with the JDK DOM parser and turns each MDocument element into a Molecule with a
 * fresh MDocument marked as mrv input. The root may itself be an MDocument or may contain
 * MDocument children. When there are none, molecule children of the root are read directly.
 * Elements are matched by name without a namespace prefix and only among direct children. Missing
 * numeric attributes read as 0, while malformed numbers, unknown elements, unknown bond orders and
 * bad atom references raise IOException. Implicit hydrogen counts come from mrvImplicitH when
 * present and are otherwise computed once all bonds are read.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.CdkConverter;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads MRV, the XML format written by {@link MrvExport}: a <code>cml</code>
 * element holding one <code>MDocument</code> per molecule, each with its
 * structure, data fields, page settings and display settings.
 */
public final class MrvImport {
    /** Reads the molecule of every document of the text; each keeps its own document. */
    public static Molecule[] read(String text) throws IOException {
        // Malformed XML surfaces here as an IOException.
        Element root = parse(text);
        List<Element> docs = new ArrayList<>();
        // A bare MDocument root is accepted as a single document.
        if (root.getTagName().equals("MDocument")) {
            docs.add(root);
        } else {
            docs.addAll(children(root, "MDocument"));
        }
        List<Molecule> mols = new ArrayList<>();
        for (Element d : docs) {
            mols.add(readDocument(d));
        }
        // The fallback runs only when there is no MDocument, so molecules are never read twice.
        if (docs.isEmpty()) {
            for (Element m : children(root, "molecule")) {
                Molecule mol = readMolecule(m);
                new MDocument(mol).setInputFormat("mrv");
                mols.add(mol);
            }
        }
        // Text that parses but holds no molecule is an error rather than an empty array.
        if (mols.isEmpty()) {
            throw new IOException("MRV: no molecule found");
        }
        return mols.toArray(new Molecule[0]);
    }

    private static Element parse(String text) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder b = f.newDocumentBuilder();
            // DefaultHandler ignores recoverable errors and throws on fatal ones, so only
            // malformed XML fails.
            b.setErrorHandler(new DefaultHandler());
            return b.parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (SAXException e) {
            throw new IOException("MRV: not well-formed XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException("MRV: no XML parser: " + e.getMessage(), e);
        }
    }

    private static Molecule readDocument(Element d) throws IOException {
        // Only the first MChemicalStruct and its first molecule are read; further ones are
        // ignored.
        Element struct = child(d, "MChemicalStruct");
        Element me = struct != null ? child(struct, "molecule") : null;
        if (me == null) {
            throw new IOException("MRV: an MDocument without an MChemicalStruct/molecule element");
        }
        Molecule mol = readMolecule(me);
        MDocument doc = new MDocument(mol);
        doc.setInputFormat("mrv");
        Element props = child(d, "propertyList");
        if (props != null) {
            readProperties(props, doc.getProperties());
        }
        // Without an MPageSettings element the new document keeps its default page settings.
        Element ps = child(d, "MPageSettings");
        if (ps != null) {
            doc.setPageSettings(readPageSettings(ps));
        }
        Element gui = child(d, "guiProperties");
        if (gui != null) {
            // Display settings go into their own container instead of the data fields.
            MPropertyContainer c = new MPropertyContainer();
            readProperties(gui, c);
            doc.setGUIProperties(c);
        }
        return mol;
    }

    private static Molecule readMolecule(Element me) throws IOException {
        Molecule mol = new Molecule();
        // getAttribute returns an empty string for a missing attribute, so a missing title gives
        // an empty name and a missing absStereo gives false.
        mol.setName(me.getAttribute("title"));
        mol.setAbsStereo(Boolean.parseBoolean(me.getAttribute("absStereo")));
        Map<String, MolAtom> ids = new HashMap<>();
        // One entry per atom, in atom order, tells whether the file fixed the hydrogen count.
        List<Boolean> fixedH = new ArrayList<>();
        boolean has2d = false;
        boolean has3d = false;
        Element atoms = child(me, "atomArray");
        // A missing atomArray gives a molecule with no atoms, and likewise a missing bondArray
        // gives no bonds.
        for (Element ae : atoms != null ? children(atoms, "atom") : new ArrayList<Element>()) {
            String sym = ae.getAttribute("elementType");
            int atno;
            try {
                // An empty or * symbol means atom number 0; a symbol numOf rejects also becomes 0
                // and is then caught by the next check.
                atno = sym.isEmpty() || sym.equals("*") ? 0 : MolAtom.numOf(sym);
            } catch (RuntimeException e) {
                atno = 0;
            }
            if (atno == 0 && !sym.isEmpty() && !sym.equals("*")) {
                throw new IOException("MRV: unknown element \"" + sym + "\"");
            }
            MolAtom a = new MolAtom(atno);
            // 3D coordinates take precedence over 2D ones, and a missing y or z reads as 0.
            if (ae.hasAttribute("x3")) {
                has3d = true;
                a.setXYZ(num(ae, "x3"), num(ae, "y3"), num(ae, "z3"));
            } else if (ae.hasAttribute("x2")) {
                has2d = true;
                a.setXYZ(num(ae, "x2"), num(ae, "y2"), 0);
            }
            a.setCharge(integer(ae, "formalCharge"));
            a.setAtomMap(integer(ae, "mrvMap"));
            a.setRgroup(integer(ae, "rgroupRef"));
            a.setSetSeq(integer(ae, "mrvSetSeq"));
            a.setRadical(integer(ae, "radical"));
            if (ae.hasAttribute("mrvAlias")) {
                a.setAlias(ae.getAttribute("mrvAlias"));
            }
            fixedH.add(ae.hasAttribute("mrvImplicitH"));
            // Without the attribute this sets 0, which is replaced by the computed count after the
            // bonds are read.
            a.setImplicitHcount(integer(ae, "mrvImplicitH"));
            mol.add(a);
            // If two atoms share an id, the later one replaces the earlier in the map, and bonds
            // then refer to it.
            ids.put(ae.getAttribute("id"), a);
        }
        Element bonds = child(me, "bondArray");
        for (Element be : bonds != null ? children(bonds, "bond") : new ArrayList<Element>()) {
            // Anything other than exactly two references fails. For example, "a1 a2" splits into
            // two IDs, while an empty attribute gives one empty string and is rejected.
            String[] refs = be.getAttribute("atomRefs2").trim().split("\\s+");
            MolAtom a1 = refs.length == 2 ? ids.get(refs[0]) : null;
            MolAtom a2 = refs.length == 2 ? ids.get(refs[1]) : null;
            if (a1 == null || a2 == null) {
                throw new IOException("MRV: bad atomRefs2 \"" + be.getAttribute("atomRefs2") + "\"");
            }
            MolBond b = new MolBond(a1, a2, bondType(be.getAttribute("order")));
            Element st = child(be, "bondStereo");
            // Stereo text other than W or H leaves the bond's default stereo.
            String s = st != null ? st.getTextContent().trim() : "";
            if (s.equals("W")) {
                b.setStereo(MolBond.UP);
            } else if (s.equals("H")) {
                b.setStereo(MolBond.DOWN);
            }
            b.setSetSeq(integer(be, "mrvSetSeq"));
            mol.add(b);
        }
        // One atom with 3D coordinates makes the whole molecule 3D; with no coordinates at all the
        // dimension is 0.
        mol.setDim(has3d ? 3 : has2d ? 2 : 0);
        // Sums are taken only after every bond is added, so each atom's count sees all its bonds.
        double[] sums = CdkConverter.bondOrderSums(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (!fixedH.get(i)) {
                MolAtom a = mol.getAtom(i);
                a.setImplicitHcount(CdkConverter.implicitHydrogens(a, sums[i]));
            }
        }
        return mol;
    }

    private static int bondType(String order) throws IOException {
        switch (order.trim()) {
            // A missing order attribute means a single bond.
            case "":
            case "1":
                return MolBond.SINGLE;
            case "2":
                return MolBond.DOUBLE;
            case "3":
                return MolBond.TRIPLE;
            case "A":
            case "a":
                return MolBond.AROMATIC;
            default:
                throw new IOException("MRV: unknown bond order \"" + order + "\"");
        }
    }

    private static void readProperties(Element list, MPropertyContainer props) {
        for (Element p : children(list, "property")) {
            Element scalar = child(p, "scalar");
            // A property without a scalar child is stored as an empty string, and one without a
            // title under the empty key.
            props.set(p.getAttribute("title"), scalar != null ? scalar.getTextContent() : "");
        }
    }

    private static PageSettings readPageSettings(Element e) throws IOException {
        PageSettings ps = new PageSettings();
        // A missing enabled attribute turns multi-page off.
        ps.setMultiPageEnabled(Boolean.parseBoolean(e.getAttribute("enabled")));
        if (e.hasAttribute("rows")) {
            ps.setRowCount(integer(e, "rows"));
        }
        if (e.hasAttribute("columns")) {
            ps.setColumnCount(integer(e, "columns"));
        }
        if (e.hasAttribute("width")) {
            ps.setWidth(num(e, "width"));
        }
        if (e.hasAttribute("height")) {
            ps.setHeight(num(e, "height"));
        }
        // The selected page is always set, to 0 when the attribute is missing.
        ps.setSelectedPage(integer(e, "selectedPage"));
        return ps;
    }

    /** A number attribute; 0 if it is missing. */
    private static double num(Element e, String attr) throws IOException {
        // Surrounding whitespace is ignored, so " 1.5 " reads as 1.5.
        String v = e.getAttribute(attr).trim();
        try {
            return v.isEmpty() ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            throw new IOException("MRV: " + e.getTagName() + " " + attr + "=\"" + v + "\" is not a number");
        }
    }

    /** An integer attribute; 0 if it is missing. */
    private static int integer(Element e, String attr) throws IOException {
        String v = e.getAttribute(attr).trim();
        try {
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            throw new IOException("MRV: " + e.getTagName() + " " + attr + "=\"" + v + "\" is not an integer");
        }
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only the first matching direct child is returned, or null.
            if (n instanceof Element && localName((Element) n).equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName((Element) n).equals(name)) {
                l.add((Element) n);
            }
        }
        return l;
    }

    /** The tag name without a namespace prefix. */
    private static String localName(Element e) {
        String t = e.getTagName();
        int i = t.indexOf(':');
        // For example, cml:molecule gives molecule, while a name without a colon is returned
        // unchanged.
        return i >= 0 ? t.substring(i + 1) : t;
    }
}
