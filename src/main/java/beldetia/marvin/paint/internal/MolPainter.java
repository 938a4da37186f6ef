package beldetia.marvin.paint.internal;

import beldetia.marvin.io.CdkConverter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

/**
 * Paints the document of one cell. Atom coordinates (in Angstroms) are
 * turned by the rotation transform, then mapped to the screen: the view's
 * center goes to the middle of the screen and 1.54 Angstroms (a C-C bond)
 * to <code>scale</code> pixels.
 */
public class MolPainter implements DispOptConsts {
    /** Angstroms that one scale unit stands for. */
    public static final double BOND_LENGTH = 1.54;
    private static final double MAX_SCALE = 40;
    private static final int MARGIN = 12;

    private final MolPainterCommon common;
    private final CTransform3D rTransform = new CTransform3D();
    private DPoint3 center = new DPoint3();
    private double boundsWidth;
    private double boundsHeight;
    private Dimension screen = new Dimension(200, 200);
    private double scale = 26.4;
    private double atomSize = 0.4;
    private boolean centralized = true;
    private boolean transparent;
    private Color background = Color.white;
    private String rendering; // set by the cell's script; null: the panel's for the molecule's dimension
    /** The document measured last, and whether its R-group definitions and atom properties were shown then. */
    private MDocument measuredDoc;
    private boolean measuredRgroups;
    private boolean measuredProperties;

    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public ColorCollection getColors() {
        return new ColorCollection(common.getColorScheme(), background);
    }

    // ---- transform ----

    public void setIdentityTransform() {
        rTransform.setIdentity();
    }

    /** Starts from the document's own orientation: the identity. */
    public void setRTransformFromDocument(MDocument doc) {
        rTransform.setIdentity();
    }

    public CTransform3D getRTransform() {
        return new CTransform3D(rTransform);
    }

    public void getRTransform(CTransform3D dest) {
        dest.set(rTransform);
    }

    public void setRTransform(CTransform3D t) {
        rTransform.set(t);
    }

    /** The transform from atom coordinates to view coordinates. */
    public CTransform3D getTransformMatrix() {
        return getRTransform();
    }

    /** Applies t after the current rotation transform. */
    public void transform(CTransform3D t, boolean preferRotate) {
        rTransform.mul(t);
    }

    /** Back to the original view: no rotation, no zoom. */
    public void resetMolPainter() {
        rTransform.setIdentity();
    }

    /** Removes the zoom from the rotation transform. */
    public void initZoom() {
        double s = rTransform.getScale();
        if (s > 0) {
            rTransform.setScale(1 / s);
        }
    }

    public void setCentralized(boolean c) {
        centralized = c;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double s) {
        atomSize = s;
    }

    /** Fonts are taken from the common settings at each paint. */
    public void resetFonts() {
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean t) {
        transparent = t;
    }

    public String getRendering() {
        return rendering;
    }

    public void setRendering(String r) {
        rendering = r;
    }

    public void setBackground(Color c) {
        if (c != null) {
            background = c;
        }
    }

    public void setScreen(Dimension d) {
        screen = new Dimension(d);
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double s) {
        if (s > 0) {
            scale = s;
        }
    }

    // ---- bounds ----

    /** Measures what the cell shows of the document: for an R-group query, the root alone or with its definitions. */
    public void setBoundsFor(MDocument doc) {
        if (doc != null) {
            measuredDoc = doc;
            measuredRgroups = common.isRgDefinitionVisible();
            measuredProperties = common.isFlag(ATOM_PROPERTIES_VISIBLE);
            measure(getDisplayedGraph(doc));
        }
    }

    /** Measures again when the R-group definitions or atom properties were shown or hidden since the last measure. */
    private void remeasureRgroups() {
        MDocument doc = measuredDoc;
        if (doc != null && (doc.getPrimaryMolecule() instanceof RgMoleculeGraphIface
                && measuredRgroups != common.isRgDefinitionVisible()
                || measuredProperties != common.isFlag(ATOM_PROPERTIES_VISIBLE))) {
            setBoundsFor(doc);
        }
    }

    /** Measures the molecule as the transform shows it, and centers the view on it. */
    public void setBoundsFor(Molecule mol, boolean b1, boolean b2) {
        measure(mol);
    }

    private void measure(MoleculeGraph mol) {
        if (mol == null || mol.isEmpty()) {
            boundsWidth = boundsHeight = 0;
            center = new DPoint3();
            return;
        }
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        double fontA = 0.5 * meanBondLength(mol); // the label font's size in Angstroms, as paintMolecule sizes it
        Graphics2D g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(common.getAtomFont().deriveFont((float) (100 * fontA)));
        FontMetrics sm = g.getFontMetrics(common.getAtomFont().deriveFont((float) (70 * fontA)));
        g.dispose();
        for (MolAtom a : mol.getAtomArray()) {
            Rectangle2D r = labelBounds(a, toView(a), fontA, fm, sm);
            minx = Math.min(minx, r.getMinX());
            maxx = Math.max(maxx, r.getMaxX());
            miny = Math.min(miny, r.getMinY());
            maxy = Math.max(maxy, r.getMaxY());
        }
        double pad = isBallRendering() ? 2 * getRadius(null) : 1.6; // room for the labels
        if (mol instanceof RgMolecule) {
            pad += 2; // room for the "R1=" labels and the R-logic
        }
        boundsWidth = maxx - minx + pad;
        boundsHeight = maxy - miny + pad;
        if (centralized) {
            center = new DPoint3((minx + maxx) / 2, (miny + maxy) / 2, 0);
        }
    }

    /**
     * Where the atom's label (its H count and charge to the right) and its
     * properties (below) lie round its view point p, in Angstroms, with the
     * label font fontA Angstroms high; p alone if it has neither. fm and sm
     * measure the label and the small font at 100 pixels an Angstrom.
     */
    private Rectangle2D labelBounds(MolAtom a, DPoint3 p, double fontA, FontMetrics fm, FontMetrics sm) {
        Rectangle2D r = new Rectangle2D.Double(p.x, p.y, 0, 0);
        String l = isBallRendering() ? null : atomLabel(a);
        if (l != null) {
            double x = p.x - fm.stringWidth(l.substring(0, Math.min(l.length(), a.getSymbol().length()))) / 200.0;
            r.add(new Rectangle2D.Double(x, p.y - fm.getHeight() / 200.0, fm.stringWidth(l) / 100.0, fm.getHeight() / 100.0));
        }
        String props = common.isFlag(ATOM_PROPERTIES_VISIBLE) ? propertiesText(a) : null;
        if (props != null) {
            double w = sm.stringWidth(props) / 100.0, d = l != null ? 0.45 * fontA : 0.3 * 0.7 * fontA;
            r.add(new Rectangle2D.Double(p.x - w / 2, p.y - d - (2 * sm.getAscent() + sm.getDescent()) / 100.0, w, 0));
        }
        return r;
    }

    /** The largest scale at which the measured molecule fits the size. */
    public double maxScale(Dimension size) {
        remeasureRgroups();
        double w = Math.max(size.width - 2 * MARGIN, 1), h = Math.max(size.height - 2 * MARGIN, 1);
        double s = MAX_SCALE;
        if (boundsWidth > 0) {
            s = Math.min(s, w / boundsWidth * BOND_LENGTH);
        }
        if (boundsHeight > 0) {
            s = Math.min(s, h / boundsHeight * BOND_LENGTH);
        }
        return s;
    }

    /** The size of the molecule on the screen at the current scale. */
    public Rectangle getBounds() {
        int w = (int) Math.ceil(boundsWidth * scale / BOND_LENGTH) + 2 * MARGIN;
        int h = (int) Math.ceil(boundsHeight * scale / BOND_LENGTH) + 2 * MARGIN;
        return new Rectangle(0, 0, w, h);
    }

    // ---- coordinates ----

    private DPoint3 toView(MolAtom a) {
        DPoint3 p = new DPoint3(a.getX(), a.getY(), a.getZ());
        rTransform.transform(p);
        return p;
    }

    private double px(double vx) {
        return screen.width / 2.0 + (vx - center.x) * scale / BOND_LENGTH;
    }

    private double py(double vy) {
        return screen.height / 2.0 - (vy - center.y) * scale / BOND_LENGTH;
    }

    /** The screen point of the given atom coordinates. */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        rTransform.transform(p);
        return new Point((int) Math.round(px(p.x)), (int) Math.round(py(p.y)));
    }

    // ---- painting ----

    private boolean isBallRendering() {
        String r = common.getRendering();
        return r.equals("ballstick") || r.equals("spacefill");
    }

    /** Radius of an atom's ball in Angstroms. */
    private double getRadius(MolAtom a) {
        if (common.getRendering().equals("spacefill")) {
            double r = 1.7;
            if (a != null && a.getAtno() > 0 && a.getAtno() < 119) {
                Double v = Elements.ofNumber(a.getAtno()).vdwRadius();
                if (v != null && v > 0) {
                    r = v;
                }
            }
            return r;
        }
        return atomSize;
    }

    /**
     * Paints the document: its primary molecule in the rendering style, with
     * checker marks behind the atoms and the labels that the display options
     * ask for over them.
     */
    public void paintDocument(Graphics2D g, MDocument doc, Rectangle clip) {
        boolean hq = common.getDispQuality() == 1;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                hq ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                hq ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (!transparent) {
            g.setColor(background);
            Rectangle r = clip != null ? clip : new Rectangle(0, 0, screen.width, screen.height);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        if (doc == null) {
            return;
        }
        if (measuredDoc != doc) {
            measuredDoc = doc;
            measuredRgroups = common.isRgDefinitionVisible();
            measuredProperties = common.isFlag(ATOM_PROPERTIES_VISIBLE);
        }
        remeasureRgroups();
        MoleculeGraph mol = getDisplayedGraph(doc);
        if (mol != null) {
            paintMolecule(g, mol, doc);
        }
    }

    /** The graph that the cell shows: of an R-group query the root alone unless the definitions are visible. */
    protected MoleculeGraph getDisplayedGraph(MDocument doc) {
        Molecule m = doc.getPrimaryMolecule();
        if (m instanceof RgMoleculeGraphIface && !common.isRgDefinitionVisible()) {
            return ((RgMoleculeGraphIface) m).getRootG();
        }
        return m;
    }

    /** Screen positions (x, y) and view depth (z) of the atoms. */
    private Map<MolAtom, DPoint3> screenPositions(MoleculeGraph mol) {
        Map<MolAtom, DPoint3> pos = new HashMap<>();
        for (MolAtom a : mol.getAtomArray()) {
            DPoint3 v = toView(a);
            pos.put(a, new DPoint3(px(v.x), py(v.y), v.z));
        }
        return pos;
    }

    protected void paintMolecule(Graphics2D g, MoleculeGraph mol, MDocument doc) {
        final Map<MolAtom, DPoint3> pos = screenPositions(mol);
        ColorCollection colors = getColors();
        double pxPerA = scale / BOND_LENGTH;
        Set<MolAtom> marked = paintCheckerMarks(g, doc, pos, pxPerA);
        String rendering = common.getRendering();
        boolean balls = isBallRendering();
        Font font = common.getAtomFont().deriveFont((float) Math.max(8, Math.min(24, 0.5 * meanBondLength(mol) * pxPerA)));
        g.setFont(font);
        Map<MolAtom, String> labels = new HashMap<>();
        if (!balls) {
            for (MolAtom a : mol.getAtomArray()) {
                String l = atomLabel(a);
                if (l != null) {
                    labels.put(a, l);
                }
            }
        }
        // items back to front: bonds at their middle's depth, atoms at theirs
        List<Object> items = new ArrayList<>(Arrays.asList(mol.getBondArray()));
        items.addAll(Arrays.asList(mol.getAtomArray()));
        items.sort(new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return Double.compare(depth(o1, pos), depth(o2, pos));
            }
        });
        float lineWidth = rendering.equals("wireframe") ? (float) Math.max(1, scale / 26.4)
                : (float) Math.max(2, 0.25 * pxPerA);
        for (Object o : items) {
            if (o instanceof MolBond) {
                if (!rendering.equals("spacefill")) {
                    paintBond(g, (MolBond) o, pos, labels, colors, doc, lineWidth, font);
                }
            } else {
                MolAtom a = (MolAtom) o;
                if (balls) {
                    paintBall(g, a, pos.get(a), colors, doc, pxPerA);
                } else if (labels.containsKey(a)) {
                    paintLabel(g, a, pos.get(a), labels.get(a), colors, doc, !marked.contains(a));
                }
            }
        }
        Molecule primary = doc.getPrimaryMolecule();
        Font small = font.deriveFont(Math.max(7f, 0.7f * font.getSize2D()));
        paintAtomAnnotations(g, mol, primary, pos, labels, colors, font, small);
        paintBondAnnotations(g, mol, primary, pos, colors, small);
        if (primary instanceof RgMolecule) {
            paintRgroups(g, (RgMolecule) primary, pos, colors, font, small);
        }
        if (common.isFlag(ABS_LABEL_VISIBLE) && primary.isAbsStereo()) {
            g.setFont(font);
            String s = "Absolute";
            FontMetrics fm = g.getFontMetrics();
            text(g, s, screen.width - fm.stringWidth(s) - 6, screen.height - fm.getDescent() - 4,
                    colors.getStereoColor(), false);
        }
    }

    /** The mean bond length, by which labels are sized; a C-C bond for a graph without bonds. */
    private static double meanBondLength(MoleculeGraph mol) {
        double sum = 0;
        int n = 0;
        for (MolBond b : mol.getBondArray()) {
            double l = b.getLength();
            if (l > 0.1) {
                sum += l;
                n++;
            }
        }
        return n > 0 ? sum / n : BOND_LENGTH;
    }

    private static double depth(Object o, Map<MolAtom, DPoint3> pos) {
        if (o instanceof MolBond) {
            MolBond b = (MolBond) o;
            return (pos.get(b.getAtom1()).z + pos.get(b.getAtom2()).z) / 2;
        }
        return pos.get(o).z;
    }

    /** Paints the checker marks and selected atoms' discs; returns the atoms they are on. */
    private Set<MolAtom> paintCheckerMarks(Graphics2D g, MDocument doc, Map<MolAtom, DPoint3> pos, double pxPerA) {
        Set<MolAtom> marked = new HashSet<>();
        for (MDocument.CheckerMark m : doc.getCheckerMarks()) {
            g.setColor(m.getColor());
            for (MolAtom a : m.getAtoms()) {
                DPoint3 p = pos.get(a);
                if (p != null) {
                    marked.add(a);
                    double r = Math.max(6, getRadius(a) * pxPerA * 1.2);
                    g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
                }
            }
        }
        // selected atoms (selectAtom, selection<i> parameters) on a light green disc
        g.setColor(new Color(160, 230, 160));
        for (Map.Entry<MolAtom, DPoint3> e : pos.entrySet()) {
            if (e.getKey().isSelected()) {
                marked.add(e.getKey());
                double r = Math.max(0.8 * pxPerA, getRadius(e.getKey()) * pxPerA * 1.2);
                g.fill(new Ellipse2D.Double(e.getValue().x - r, e.getValue().y - r, 2 * r, 2 * r));
            }
        }
        return marked;
    }

    /** The color of an atom: its set color when set coloring is on, else by scheme. */
    protected Color atomColor(MolAtom a, ColorCollection colors, MDocument doc) {
        if (common.isFlag(SET_COLORING) && a.getSetSeq() > 0) {
            return common.getAtomSetColor(a.getSetSeq(), doc, colors);
        }
        return colors.getAtomColor(a);
    }

    /** The number of implicit hydrogens written at the atom for the current level. */
    protected int shownImplicitH(MolAtom a) {
        int level = common.getImplicitHLevel();
        int h = a.getImplicitHcount();
        if (h <= 0 || level == 0 || !common.isImplicitHEnabled()) {
            return 0;
        }
        if (a.getAtno() != 6) {
            return h;
        }
        if ("off".equals(common.getCarbonVisibility())) {
            return 0;
        }
        return level == 3 || level == 2 && a.getBonds().length <= 1 ? h : 0;
    }

    /** The label of an atom, or null if it is drawn as a plain bond junction. */
    protected String atomLabel(MolAtom a) {
        if (!common.isFlag(ATOM_SYMBOLS_VISIBLE)) {
            return null;
        }
        boolean carbon = a.getAtno() == 6;
        int h = shownImplicitH(a);
        if (carbon && a.getCharge() == 0 && a.getBonds().length > 0 && h == 0
                && !"on".equals(common.getCarbonVisibility())) {
            return null;
        }
        StringBuilder sb = new StringBuilder(a.getAlias() != null
                ? beldetia.struc.Sgroup.displayLabel(a, common.isExtFlag(EXT_PEPTIDE_3LETTER)) : a.getSymbol());
        if (a.getRgroup() > 0) {
            sb.append(a.getRgroup());
        }
        if (h > 0) {
            sb.append('H');
            if (h > 1) {
                sb.append(h);
            }
        }
        int c = a.getCharge();
        if (c != 0) {
            if (Math.abs(c) > 1) {
                sb.append(Math.abs(c));
            }
            sb.append(c > 0 ? '+' : '-');
        }
        return sb.toString();
    }

    /** Draws an atom's label; with box, on a rectangle of the background that hides what is under it. */
    private void paintLabel(Graphics2D g, MolAtom a, DPoint3 p, String label, ColorCollection colors, MDocument doc,
                            boolean box) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(label), asc = fm.getAscent();
        int x = (int) Math.round(p.x - fm.stringWidth(label.substring(0, Math.min(label.length(),
                a.getSymbol().length()))) / 2.0);
        int y = (int) Math.round(p.y + asc / 2.0 - 1);
        if (box && !transparent) {
            g.setColor(background);
            g.fillRect(x - 1, y - asc, w + 2, asc + fm.getDescent());
        }
        g.setColor(atomColor(a, colors, doc));
        g.drawString(label, x, y);
    }

    private void paintBall(Graphics2D g, MolAtom a, DPoint3 p, ColorCollection colors, MDocument doc, double pxPerA) {
        double r = getRadius(a) * pxPerA;
        Color c = common.getColorScheme().equals("cpk") || (common.isFlag(SET_COLORING) && a.getSetSeq() > 0)
            ? atomColor(a, colors, doc) : Color.lightGray;
        if (common.getDispQuality() == 1) {
            g.setPaint(new java.awt.RadialGradientPaint(new java.awt.geom.Point2D.Double(p.x - r / 3, p.y - r / 3),
                    (float) Math.max(r, 1), new float[] {0f, 1f}, new Color[] {c.brighter().brighter(), c.darker()}));
        } else {
            g.setColor(c);
        }
        g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }

    private void paintBond(Graphics2D g, MolBond b, Map<MolAtom, DPoint3> pos, Map<MolAtom, String> labels,
                           ColorCollection colors, MDocument doc, float width, Font font) {
        DPoint3 p1 = pos.get(b.getAtom1()), p2 = pos.get(b.getAtom2());
        double dx = p2.x - p1.x, dy = p2.y - p1.y, len = Math.hypot(dx, dy);
        if (len < 1e-6) {
            return;
        }
        double ux = dx / len, uy = dy / len;
        double cut = font.getSize() * 0.6;
        double s1 = labels.containsKey(b.getAtom1()) ? Math.min(cut, len / 3) : 0;
        double s2 = labels.containsKey(b.getAtom2()) ? Math.min(cut, len / 3) : 0;
        double x1 = p1.x + ux * s1, y1 = p1.y + uy * s1, x2 = p2.x - ux * s2, y2 = p2.y - uy * s2;
        Color c1, c2;
        if (common.isFlag(SET_COLORING) && b.getSetSeq() > 0) {
            c1 = c2 = common.getBondSetColor(b.getSetSeq(), doc, colors);
        } else {
            c1 = atomColor(b.getAtom1(), colors, doc);
            c2 = atomColor(b.getAtom2(), colors, doc);
        }
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int type = b.getType();
        boolean wire = common.getRendering().equals("wireframe");
        if (wire && type == MolBond.SINGLE && b.getStereo() != 0) {
            paintWedge(g, b.getStereo(), x1, y1, x2, y2, c1, width);
        } else if (!wire || type == MolBond.SINGLE || type <= 0) {
            line(g, x1, y1, x2, y2, c1, c2);
        } else {
            double off = Math.max(2.5, 0.12 * len);
            double nx = -uy * off, ny = ux * off;
            if (type == MolBond.DOUBLE) {
                line(g, x1 + nx / 2, y1 + ny / 2, x2 + nx / 2, y2 + ny / 2, c1, c2);
                line(g, x1 - nx / 2, y1 - ny / 2, x2 - nx / 2, y2 - ny / 2, c1, c2);
            } else if (type == MolBond.TRIPLE) {
                line(g, x1, y1, x2, y2, c1, c2);
                line(g, x1 + nx, y1 + ny, x2 + nx, y2 + ny, c1, c2);
                line(g, x1 - nx, y1 - ny, x2 - nx, y2 - ny, c1, c2);
            } else {
                line(g, x1 + nx / 2, y1 + ny / 2, x2 + nx / 2, y2 + ny / 2, c1, c2);
                g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1,
                        new float[] {3 * width, 2 * width}, 0));
                line(g, x1 - nx / 2, y1 - ny / 2, x2 - nx / 2, y2 - ny / 2, c1, c2);
            }
        }
        g.setStroke(old);
    }

    private static void line(Graphics2D g, double x1, double y1, double x2, double y2, Color c1, Color c2) {
        double mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
        g.setColor(c1);
        g.draw(new Line2D.Double(x1, y1, mx, my));
        g.setColor(c2);
        g.draw(new Line2D.Double(mx, my, x2, y2));
    }

    private static void paintWedge(Graphics2D g, int stereo, double x1, double y1, double x2, double y2,
                                   Color c, float width) {
        double dx = x2 - x1, dy = y2 - y1, len = Math.hypot(dx, dy);
        double w = Math.max(3, 0.12 * len);
        double nx = -dy / len * w, ny = dx / len * w;
        g.setColor(c);
        if (stereo == MolBond.UP) {
            Path2D.Double p = new Path2D.Double();
            p.moveTo(x1, y1);
            p.lineTo(x2 + nx, y2 + ny);
            p.lineTo(x2 - nx, y2 - ny);
            p.closePath();
            g.fill(p);
        } else {
            int n = (int) Math.max(4, len / 4);
            for (int i = 1; i <= n; i++) {
                double t = (double) i / n;
                g.draw(new Line2D.Double(x1 + dx * t + nx * t, y1 + dy * t + ny * t,
                        x1 + dx * t - nx * t, y1 + dy * t - ny * t));
            }
        }
    }

    // ---- labels ----

    private static final String[] ROMAN = {"0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII"};
    private static final String[] RADICALS = {"", "singlet", "doublet", "triplet"};

    /**
     * Draws a string; with box, on a rectangle of the background (unless the
     * painter is transparent).
     */
    private void text(Graphics2D g, String s, double x, double y, Color c, boolean box) {
        if (box && !transparent) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(background);
            g.fill(new Rectangle2D.Double(x - 1, y - fm.getAscent(), fm.stringWidth(s) + 2,
                    fm.getAscent() + fm.getDescent()));
        }
        g.setColor(c);
        g.drawString(s, (float) x, (float) y);
    }

    /**
     * Draws a string beside a point: sx -1 left of it, 0 centered, 1 right;
     * sy -1 above, 0 centered, 1 or 2 below (2 one line lower); d the gap.
     */
    private void textAt(Graphics2D g, String s, DPoint3 p, int sx, int sy, double d, Color c) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s), asc = fm.getAscent();
        double x = sx < 0 ? p.x - d - w : sx > 0 ? p.x + d : p.x - w / 2.0;
        double y = sy < 0 ? p.y - d : sy > 0 ? p.y + d + asc * sy : p.y + asc / 2.0;
        text(g, s, x, y, c, false);
    }

    /** The valence of an atom: its bond orders (aromatic as 1.5, rounded down) and its implicit H. */
    private static int valence(MolAtom a) {
        return (int) Math.floor(a.getBondOrderSum() + 1e-9) + a.getImplicitHcount();
    }

    /** Whether the valence table of {@link CdkConverter#implicitHydrogens} knows the atom's element. */
    private static boolean inValenceTable(MolAtom a) {
        return CdkConverter.implicitHydrogens(a, -1) > 0;
    }

    /**
     * Whether the valence of the atom is above every valence its element
     * (after its charge) allows. At an allowed valence v the table asks for no
     * hydrogen, and for exactly one at v - 1, as allowed valences never differ by one.
     */
    static boolean isValenceError(MolAtom a) {
        int v = valence(a);
        return v > 0 && inValenceTable(a) && CdkConverter.implicitHydrogens(a, v) == 0
                && CdkConverter.implicitHydrogens(a, v - 1) != 1;
    }

    /**
     * The lone pairs of an atom of groups 14 to 17, from its valence electrons
     * less its charge, valence and unpaired electrons.
     */
    static int lonePairs(MolAtom a) {
        int atno = a.getAtno();
        if (atno <= 2 || atno > 118) {
            return 0;
        }
        int group = Elements.ofNumber(atno).group();
        if (group < 14 || group > 17) {
            return 0;
        }
        int unpaired = a.getRadical() == 2 ? 1 : a.getRadical() == 1 || a.getRadical() == 3 ? 2 : 0;
        return Math.max(0, (group - 10 - a.getCharge() - valence(a) - unpaired) / 2);
    }

    /** The atom's properties: charge, radical, map number and alias, or null if it has none. */
    private static String propertiesText(MolAtom a) {
        List<String> l = new ArrayList<>();
        if (a.getCharge() != 0) {
            l.add("chg=" + (a.getCharge() > 0 ? "+" : "") + a.getCharge());
        }
        if (a.getRadical() > 0 && a.getRadical() < RADICALS.length) {
            l.add("rad=" + RADICALS[a.getRadical()]);
        }
        if (a.getAtomMap() > 0) {
            l.add("map=" + a.getAtomMap());
        }
        if (a.getAlias() != null && !a.getAlias().isEmpty()) {
            l.add("alias=" + a.getAlias());
        }
        return l.isEmpty() ? null : String.join(", ", l);
    }

    /**
     * Paints the labels of the atoms: numbers (upper right), map numbers
     * (upper left), valences (above), graph invariants (lower right), R/S
     * (lower left), properties (below), lone pairs and valence errors.
     */
    private void paintAtomAnnotations(Graphics2D g, MoleculeGraph mol, Molecule primary, Map<MolAtom, DPoint3> pos,
                                      Map<MolAtom, String> labels, ColorCollection colors, Font font, Font small) {
        int rs = common.getChiralitySupport();
        boolean grinv = common.isFlag(GRINV_VISIBLE);
        Analysis an = rs > 0 || grinv ? Analysis.of(primary, rs > 0, grinv) : null;
        boolean lonePairs = common.isFlag(LONE_PAIRS_VISIBLE) && common.isFlag(LONE_PAIRS_AUTO_CALC);
        g.setFont(small);
        Color fg = colors.getForeground();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            DPoint3 p = pos.get(a);
            double d = labels.containsKey(a) ? 0.45 * font.getSize2D() : 0.3 * small.getSize2D();
            if (common.isFlag(ATOM_NUMBERS_VISIBLE)) {
                textAt(g, String.valueOf(i + 1), p, 1, -1, d, fg);
            }
            if (common.isFlag(MAP_VISIBLE) && a.getAtomMap() > 0) {
                textAt(g, ":" + a.getAtomMap(), p, -1, -1, d, colors.getMapColor());
            }
            if (common.isExtFlag(EXT_VALENCE_PROPERTY_VISIBLE) && inValenceTable(a) && (a.getAtno() != 6 || valence(a) != 4)
                    && valence(a) < ROMAN.length) {
                textAt(g, "(" + ROMAN[valence(a)] + ")", p, 0, -1, d, fg);
            }
            if (grinv && an.classes.containsKey(a)) {
                textAt(g, String.valueOf(an.classes.get(a)), p, 1, 1, d, colors.getMapColor());
            }
            String cip = an != null && an.cip != null ? an.cip.get(a) : null;
            if (cip != null && (rs == 2 || a.isSelected())) {
                textAt(g, "(" + cip + ")", p, -1, 1, d, colors.getStereoColor());
            }
            String props = common.isFlag(ATOM_PROPERTIES_VISIBLE) ? propertiesText(a) : null;
            if (props != null) {
                textAt(g, props, p, 0, 2, d, fg);
            }
            if (lonePairs) {
                paintLonePairs(g, a, p, lonePairs(a), pos, labels.containsKey(a) ? 0.8 * font.getSize2D()
                        : 0.5 * font.getSize2D(), atomColor(a, colors, primary.getDocument()));
            }
            if (common.isValenceErrorVisibleInView() && isValenceError(a)) {
                double r = Math.max(d * 1.6, 6);
                g.setColor(colors.getErrorColor());
                g.setStroke(new BasicStroke(1.5f));
                g.draw(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
            }
        }
    }

    /** Draws n lone pairs as pairs of dots at distance r, in the directions farthest from the bonds. */
    private static void paintLonePairs(Graphics2D g, MolAtom a, DPoint3 p, int n, Map<MolAtom, DPoint3> pos,
                                       double r, Color c) {
        List<Double> taken = new ArrayList<>();
        for (MolBond b : a.getBonds()) {
            DPoint3 q = pos.get(b.getOther(a));
            if (q != null && (q.x != p.x || q.y != p.y)) {
                taken.add(Math.atan2(q.y - p.y, q.x - p.x));
            }
        }
        double dot = Math.max(1.2, r / 9), gap = Math.max(2.5, r / 4);
        g.setColor(c);
        for (int k = 0; k < n; k++) {
            double best = -Math.PI / 2, bestDist = -1;
            for (int j = 0; j < 24; j++) {
                double t = -Math.PI / 2 + j * Math.PI / 12, dist = Math.PI;
                for (double u : taken) {
                    dist = Math.min(dist, Math.abs(Math.IEEEremainder(t - u, 2 * Math.PI)));
                }
                if (dist > bestDist + 1e-9) {
                    best = t;
                    bestDist = dist;
                }
            }
            taken.add(best);
            double cx = p.x + r * Math.cos(best), cy = p.y + r * Math.sin(best);
            double ox = -Math.sin(best) * gap / 2, oy = Math.cos(best) * gap / 2;
            g.fill(new Ellipse2D.Double(cx + ox - dot, cy + oy - dot, 2 * dot, 2 * dot));
            g.fill(new Ellipse2D.Double(cx - ox - dot, cy - oy - dot, 2 * dot, 2 * dot));
        }
    }

    /** Paints bond lengths (in Angstroms) and E/Z labels at the middles of the bonds. */
    private void paintBondAnnotations(Graphics2D g, MoleculeGraph mol, Molecule primary, Map<MolAtom, DPoint3> pos,
                                      ColorCollection colors, Font small) {
        boolean lengths = common.isFlag(BOND_LENGTH_VISIBLE), ez = common.isFlag(EZ_VISIBLE);
        if (!lengths && !ez) {
            return;
        }
        Analysis an = ez ? Analysis.of(primary, true, false) : null;
        Font lengthFont = small.deriveFont(Math.max(7f, 0.85f * small.getSize2D()));
        for (MolBond b : mol.getBondArray()) {
            DPoint3 p1 = pos.get(b.getAtom1()), p2 = pos.get(b.getAtom2());
            double mx = (p1.x + p2.x) / 2, my = (p1.y + p2.y) / 2;
            if (lengths) {
                g.setFont(lengthFont);
                FontMetrics fm = g.getFontMetrics();
                String s = String.format(java.util.Locale.ROOT, "%.2f", b.getLength());
                text(g, s, mx - fm.stringWidth(s) / 2.0, my + fm.getAscent() / 2.0 - 1, colors.getForeground(), true);
            }
            String l = an != null ? an.ez.get(b) : null;
            if (l != null) {
                g.setFont(small);
                FontMetrics fm = g.getFontMetrics();
                double len = Math.max(1e-6, Math.hypot(p2.x - p1.x, p2.y - p1.y)), off = small.getSize2D();
                String s = "(" + l + ")";
                text(g, s, mx - (p2.y - p1.y) / len * off - fm.stringWidth(s) / 2.0,
                        my + (p2.x - p1.x) / len * off + fm.getAscent() / 2.0, colors.getStereoColor(), false);
            }
        }
    }

    // ---- R-groups ----

    /**
     * Paints the R-group decorations: the ligand order of the root's R-atoms
     * and, with the definitions shown, "Rn=" before each definition, its
     * attachment points, its logic and its ligand errors.
     */
    private void paintRgroups(Graphics2D g, RgMolecule rg, Map<MolAtom, DPoint3> pos, ColorCollection colors,
                              Font font, Font small) {
        String lov = common.getLigandOrderVisibility();
        boolean allOrders = "on".equals(lov);
        boolean orders = allOrders || !"off".equals(lov);
        Color fg = colors.getForeground();
        g.setFont(small);
        for (MolAtom r : rg.getAtomArray()) {
            MolBond[] lig = rg.getLigandOrder(r);
            DPoint3 p = pos.get(r);
            if (orders && lig != null && p != null && (allOrders || lig.length > 1)) {
                for (int k = 0; k < lig.length; k++) {
                    DPoint3 q = lig[k] != null ? pos.get(lig[k].getOther(r)) : null;
                    if (q != null) {
                        textAt(g, String.valueOf(k + 1), new DPoint3(p.x + (q.x - p.x) * 0.55,
                                p.y + (q.y - p.y) * 0.55, 0), 1, -1, 2, colors.getMapColor());
                    }
                }
            }
        }
        if (!common.isRgDefinitionVisible()) {
            return;
        }
        double stub = 1.2 * font.getSize2D(), pad = 0.5 * font.getSize2D();
        for (RgMolecule.RgDef def : rg.getDefinitions()) {
            Rectangle2D all = null;
            for (MolAtom[] member : def.getMembers()) {
                Rectangle2D box = null;
                int aps = 0;
                for (MolAtom a : member) {
                    DPoint3 p = pos.get(a);
                    if (p == null) {
                        continue;
                    }
                    Rectangle2D r = new Rectangle2D.Double(p.x - pad, p.y - pad, 2 * pad, 2 * pad);
                    box = box == null ? r : box.createUnion(r);
                    int o = rg.getAttachmentOrder(a);
                    aps += Integer.bitCount(o);
                    paintAttachments(g, a, p, o, pos, stub, orders, fg, colors.getMapColor());
                }
                if (box == null) {
                    continue;
                }
                if (common.isExtFlag(EXT_LIGAND_ERROR_VISIBLE) && !ligandsFit(rg, def.getRgroup(), aps)) {
                    g.setColor(colors.getErrorColor());
                    g.setStroke(new BasicStroke(1.5f));
                    g.draw(box);
                }
                all = all == null ? box : all.createUnion(box);
            }
            if (all == null) {
                continue;
            }
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            String name = "R" + def.getRgroup() + "=";
            text(g, name, all.getX() - fm.stringWidth(name) - stub - 4, all.getCenterY() + fm.getAscent() / 2.0, fg, false);
            if (common.isExtFlag(EXT_RLOGIC_VISIBLE)) {
                g.setFont(small);
                text(g, def.getLogicText(), all.getX(), all.getMaxY() + g.getFontMetrics().getAscent() + 2, fg, false);
            }
            g.setFont(small);
        }
    }

    /** Draws the attachment bond stubs of a definition's atom, away from its bonds, numbered if asked. */
    private static void paintAttachments(Graphics2D g, MolAtom a, DPoint3 p, int order, Map<MolAtom, DPoint3> pos,
                                         double len, boolean numbers, Color c, Color numberColor) {
        if (order == 0) {
            return;
        }
        double sx = 0, sy = 0;
        for (MolBond b : a.getBonds()) {
            DPoint3 q = pos.get(b.getOther(a));
            double l = q != null ? Math.hypot(q.x - p.x, q.y - p.y) : 0;
            if (l > 0) {
                sx += (q.x - p.x) / l;
                sy += (q.y - p.y) / l;
            }
        }
        double t = sx == 0 && sy == 0 ? Math.PI : Math.atan2(-sy, -sx);
        g.setStroke(new BasicStroke(1.5f));
        for (int k = 1; k <= 2; k++) {
            if ((order & k) == 0) {
                continue;
            }
            double u = order == 3 ? t + (k == 1 ? -0.5 : 0.5) : t;
            double ex = p.x + len * Math.cos(u), ey = p.y + len * Math.sin(u);
            g.setColor(c);
            g.draw(new Line2D.Double(p.x + 0.35 * len * Math.cos(u), p.y + 0.35 * len * Math.sin(u), ex, ey));
            if (numbers) {
                g.setColor(numberColor);
                g.drawString(String.valueOf(k), (float) (ex + 2 * Math.cos(u) - 3), (float) (ey + 2 * Math.sin(u) + 4));
            }
        }
    }

    /** Whether every R-atom of the group in the root has as many bonds as a member has attachment points. */
    private static boolean ligandsFit(RgMolecule rg, int rgroup, int attachmentPoints) {
        boolean any = false;
        for (MolAtom a : rg.getRootG().getAtomArray()) {
            if (a.getAtno() == MolAtom.RGROUP && a.getRgroup() == rgroup) {
                any = true;
                if (a.getBonds().length != attachmentPoints) {
                    return false;
                }
            }
        }
        return any;
    }

    // ---- CDK analysis ----

    /**
     * CIP labels (R/S of atoms, E/Z of bonds) and graph invariant classes of
     * the atoms that a molecule shows, computed with CDK on the molecule with
     * its groups expanded; a contracted group's atom gets none (its atoms'
     * labels are kept under the key null).
     */
    private static final class Analysis {
        private Map<MolAtom, String> cip;
        private Map<MolBond, String> ez;
        private Map<MolAtom, Integer> classes;

        /** The analysis of the molecule, with the CIP labels and/or classes computed. */
        static Analysis of(MoleculeGraph mol, boolean stereo, boolean grinv) {
            Analysis an = new Analysis();
            if (stereo || grinv) {
                IAtomContainer ac = CdkConverter.toCdk(mol);
                MolAtom[] shown = shownAtoms(mol, ac.getAtomCount());
                if (stereo) {
                    an.labelCip(mol, ac, shown);
                }
                if (grinv) {
                    an.classes = new HashMap<>();
                    long[] sym = Canon.symmetry(ac, GraphUtil.toAdjList(ac));
                    long[] sorted = sym.clone();
                    Arrays.sort(sorted);
                    int n = 0;
                    for (int i = 0; i < sorted.length; i++) {
                        if (n == 0 || sorted[i] != sorted[n - 1]) {
                            sorted[n++] = sorted[i];
                        }
                    }
                    sorted = Arrays.copyOf(sorted, n);
                    for (int i = 0; i < sym.length; i++) {
                        an.classes.put(shown[i], Arrays.binarySearch(sorted, sym[i]) + 1);
                    }
                }
            }
            return an;
        }

        /**
         * The shown atom of each atom of the molecule with its groups expanded
         * (n atoms), null for the atoms of a contracted group: expanding puts
         * a group's atoms in place of its pseudo atom.
         */
        private static MolAtom[] shownAtoms(MoleculeGraph mol, int n) {
            List<Sgroup> groups = mol instanceof Molecule ? ((Molecule) mol).getSgroups() : new ArrayList<Sgroup>();
            MolAtom[] shown = new MolAtom[n];
            int k = 0;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                int size = 1;
                for (Sgroup g : groups) {
                    if (g.getPseudoAtom() == a) {
                        a = null;
                        size = g.getAtoms().size();
                    }
                }
                shown[k] = a;
                k += size;
            }
            return shown;
        }

        private void labelCip(MoleculeGraph mol, IAtomContainer ac, MolAtom[] shown) {
            cip = new HashMap<>();
            ez = new HashMap<>();
            try {
                CIPTool.label(ac);
            } catch (RuntimeException e) {
                return; // no labels rather than no picture
            }
            for (int i = 0; i < ac.getAtomCount(); i++) {
                Object d = ac.getAtom(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
                if (d != null && "RSrs".contains(d.toString()) && d.toString().length() == 1) {
                    cip.put(shown[i], d.toString());
                }
            }
            for (IBond b : ac.bonds()) {
                Object d = b.getProperty(CDKConstants.CIP_DESCRIPTOR);
                if ("E".equals(d) || "Z".equals(d)) {
                    MolBond mb = mol.getBondTo(shown[ac.indexOf(b.getBegin())], shown[ac.indexOf(b.getEnd())]);
                    if (mb != null) {
                        ez.put(mb, (String) d);
                    }
                }
            }
        }
    }

    // ---- multi-page documents ----

    // Pages lie in the molecule's xy plane: rows x columns of them, page 0
    // at the top left, numbered by rows, the grid's bottom left corner at the origin.

    /** The page settings of the document painted last, for the page info. */
    private PageSettings multipageSettings;

    /** The screen point of a grid position counted in pages from the top left. */
    private DPoint3 pagePoint(PageSettings ps, double col, double row) {
        DPoint3 p = new DPoint3(col * ps.getWidth(), (ps.getRowCount() - row) * ps.getHeight(), 0);
        rTransform.transform(p);
        return new DPoint3(px(p.x), py(p.y), 0);
    }

    /** The outline of a page on the screen. */
    private Path2D.Double pageOutline(PageSettings ps, int page) {
        int c = page % ps.getColumnCount(), r = page / ps.getColumnCount();
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < 4; i++) {
            DPoint3 p = pagePoint(ps, c + (i == 1 || i == 2 ? 1 : 0), r + (i >= 2 ? 1 : 0));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.closePath();
        return path;
    }

    /** Pixels per Angstrom of the page plane. */
    private double pagePixelsPerA() {
        return rTransform.getScale() * scale / BOND_LENGTH;
    }

    /** The screen point of the selected page's top left corner. */
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        int page = ps.getSelectedPage();
        return pagePoint(ps, page % ps.getColumnCount(), page / ps.getColumnCount());
    }

    /** The size of a page on the screen. */
    public Dimension getMultipageCellBounds(PageSettings ps) {
        double k = pagePixelsPerA();
        return new Dimension((int) Math.round(ps.getWidth() * k), (int) Math.round(ps.getHeight() * k));
    }

    /** The zoom factor that makes a page as wide as the size, less a 2 pixel margin each side. */
    public double getWidthFitScale(Dimension size, MDocument doc) {
        return (size.width - 4) / (doc.getPageSettings().getWidth() * pagePixelsPerA());
    }

    /** The zoom factor that makes a page as high as the size, less a 2 pixel margin each side. */
    public double getHeightFitScale(Dimension size, MDocument doc) {
        return (size.height - 4) / (doc.getPageSettings().getHeight() * pagePixelsPerA());
    }

    /** Paints the page frames, the selected page's in a stronger color. */
    public void paintMultipage(Graphics2D g, MDocument doc) {
        PageSettings ps = multipageSettings = doc.getPageSettings();
        boolean light = ColorCollection.isLight(background);
        Stroke old = g.getStroke();
        for (int i = 0; i < ps.getPageCount(); i++) {
            if (i != ps.getSelectedPage()) {
                g.setColor(light ? Color.lightGray : Color.darkGray);
                g.setStroke(new BasicStroke(1));
                g.draw(pageOutline(ps, i));
            }
        }
        g.setColor(light ? Color.gray : Color.lightGray);
        g.setStroke(new BasicStroke(2));
        g.draw(pageOutline(ps, ps.getSelectedPage()));
        g.setStroke(old);
    }

    /** Writes each page's number in its top left corner. */
    public void paintMultipageHeader(Graphics2D g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        Font font = common.getBaseFont();
        g.setFont(font);
        g.setColor(ColorCollection.isLight(background) ? Color.gray : Color.lightGray);
        for (int i = 0; i < ps.getPageCount(); i++) {
            DPoint3 p = pagePoint(ps, i % ps.getColumnCount(), i / ps.getColumnCount());
            g.drawString(String.valueOf(i + 1), (int) p.x + 4, (int) p.y + font.getSize() + 2);
        }
    }

    /**
     * Paints the info bar at the bottom of the size: the info pattern
     * ({0} the selected page, {1} the page count) formatted for the document
     * painted last.
     */
    public void paintMultipageInfo(Graphics2D g, Dimension size, String info) {
        PageSettings ps = multipageSettings;
        if (ps == null) {
            return;
        }
        Font font = common.getBaseFont();
        int h = (int) (font.getSize() * 1.5);
        g.setColor(new Color(235, 235, 235));
        g.fillRect(0, size.height - h, size.width, h);
        g.setColor(Color.darkGray);
        g.setFont(font);
        String s = java.text.MessageFormat.format(info, ps.getSelectedPage() + 1, ps.getPageCount());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s, (size.width - fm.stringWidth(s)) / 2, size.height - (h - fm.getAscent()) / 2 - 1);
    }

    /** Selects the page under the middle of the size, if there is one. */
    public void updateMultipage(PageSettings ps, Dimension size) {
        for (int i = 0; i < ps.getPageCount(); i++) {
            if (pageOutline(ps, i).contains(size.width / 2.0, size.height / 2.0)) {
                ps.setSelectedPage(i);
                return;
            }
        }
    }
}
