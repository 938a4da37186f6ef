package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.config.Elements;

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

    public void setBoundsFor(MDocument doc) {
        if (doc != null) {
            setBoundsFor(doc.getPrimaryMolecule(), false, false);
        }
    }

    /** Measures the molecule as the transform shows it, and centers the view on it. */
    public void setBoundsFor(Molecule mol, boolean b1, boolean b2) {
        if (mol == null || mol.isEmpty()) {
            boundsWidth = boundsHeight = 0;
            center = new DPoint3();
            return;
        }
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (MolAtom a : mol.getAtomArray()) {
            DPoint3 p = toView(a);
            minx = Math.min(minx, p.x);
            maxx = Math.max(maxx, p.x);
            miny = Math.min(miny, p.y);
            maxy = Math.max(maxy, p.y);
        }
        double pad = isBallRendering() ? 2 * getRadius(null) : 0.8;
        boundsWidth = maxx - minx + pad;
        boundsHeight = maxy - miny + pad;
        if (centralized) {
            center = new DPoint3((minx + maxx) / 2, (miny + maxy) / 2, 0);
        }
    }

    /** The largest scale at which the measured molecule fits the size. */
    public double maxScale(Dimension size) {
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
     * checker marks behind the atoms.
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
        MoleculeGraph mol = getDisplayedGraph(doc);
        if (mol != null) {
            paintMolecule(g, mol, doc);
        }
    }

    /** The graph that the cell shows. */
    protected MoleculeGraph getDisplayedGraph(MDocument doc) {
        return doc.getPrimaryMolecule();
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
        paintCheckerMarks(g, doc, pos, pxPerA);
        String rendering = common.getRendering();
        boolean balls = isBallRendering();
        Font font = common.getAtomFont().deriveFont((float) Math.max(8, Math.min(24, 0.5 * scale)));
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
        List<Object> items = new ArrayList<>(Arrays.asList((Object[]) mol.getBondArray()));
        items.addAll(Arrays.asList((Object[]) mol.getAtomArray()));
        items.sort(Comparator.comparingDouble(o -> depth(o, pos)));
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
                    paintLabel(g, a, pos.get(a), labels.get(a), colors, doc);
                }
            }
        }
    }

    private static double depth(Object o, Map<MolAtom, DPoint3> pos) {
        if (o instanceof MolBond) {
            MolBond b = (MolBond) o;
            return (pos.get(b.getAtom1()).z + pos.get(b.getAtom2()).z) / 2;
        }
        return pos.get((MolAtom) o).z;
    }

    private void paintCheckerMarks(Graphics2D g, MDocument doc, Map<MolAtom, DPoint3> pos, double pxPerA) {
        for (MDocument.CheckerMark m : doc.getCheckerMarks()) {
            g.setColor(m.getColor());
            for (MolAtom a : m.getAtoms()) {
                DPoint3 p = pos.get(a);
                if (p != null) {
                    double r = Math.max(6, getRadius(a) * pxPerA * 1.2);
                    g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
                }
            }
        }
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
        boolean carbon = a.getAtno() == 6;
        if (!carbon) {
            return h;
        }
        if (level == 3) {
            return h;
        }
        return level == 2 && a.getBonds().length <= 1 && !"off".equals(common.getCarbonVisibility()) ? h : 0;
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
        StringBuilder sb = new StringBuilder(a.getAlias() != null ? a.getAlias() : a.getSymbol());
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

    private void paintLabel(Graphics2D g, MolAtom a, DPoint3 p, String label, ColorCollection colors, MDocument doc) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(label), asc = fm.getAscent();
        int x = (int) Math.round(p.x - fm.stringWidth(label.substring(0, Math.min(label.length(),
                a.getSymbol().length()))) / 2.0);
        int y = (int) Math.round(p.y + asc / 2.0 - 1);
        if (!transparent) {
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

    // ---- multi-page documents ----

    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public Dimension getMultipageCellBounds(PageSettings ps) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public double getWidthFitScale(Dimension size, MDocument doc) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public double getHeightFitScale(Dimension size, MDocument doc) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public void paintMultipage(Graphics2D g, MDocument doc) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public void paintMultipageHeader(Graphics2D g, MDocument doc) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public void paintMultipageInfo(Graphics2D g, Dimension size, String info) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }

    public void updateMultipage(PageSettings ps, Dimension size) {
        throw new UnsupportedOperationException("placeholder: Multi-page documents (J17)");
    }
}
