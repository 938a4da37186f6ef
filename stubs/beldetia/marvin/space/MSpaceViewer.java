/*
 * Stand-in for the maker's 3D space viewer (a separate 3D molecule renderer
 * that the viewer's Open MSpace action opens): a plain Swing panel answering
 * the callbacks the viewer makes, showing the molecules it is given in a grid
 * of cells, each atom a disc at its 3D position.
 */
package beldetia.marvin.space;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.space.drawing.geom.Circle;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

/**
 * The 3D space viewer: <code>callback("setLayout", int[] {rows, cols})</code>
 * sets the grid, <code>callback("addMoleculeToEmptyCell", molecule)</code>
 * puts a molecule into the first empty cell (the grid grows when it is full).
 * Atoms are drawn back to front, seen along the z axis, in CPK colors.
 */
public class MSpaceViewer extends JPanel implements CallbackIface {
    private static final long serialVersionUID = 1L;

    private final List<Molecule> cells = new ArrayList<>();
    private final ColorCollection colors = new ColorCollection("cpk", Color.black);
    /** The outline of a disc of radius 1, from the space viewer's circle geometry. */
    private final FloatBuffer disc;
    private int rows = 1;
    private int cols = 1;

    public MSpaceViewer() {
        Circle c = new Circle(1f, 32);
        disc = FloatBuffer.allocate(3 * c.getS());
        for (int i = 0; i < c.getS(); i++) {
            c.createVertex(i, disc);
        }
        setBackground(Color.black);
        setPreferredSize(new Dimension(600, 480));
    }

    public Object callback(String name, Object arg) {
        if (name.equals("setLayout")) {
            int[] layout = (int[]) arg;
            rows = Math.max(1, layout[0]);
            cols = Math.max(1, layout[1]);
        } else if (name.equals("addMoleculeToEmptyCell")) {
            cells.add((Molecule) arg);
            while (cells.size() > rows * cols) {
                if (cols <= rows) {
                    cols++;
                } else {
                    rows++;
                }
            }
        } else {
            return null;
        }
        repaint();
        return null;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth() / cols, h = getHeight() / rows;
        for (int i = 0; i < cells.size(); i++) {
            int x0 = (i % cols) * w, y0 = (i / cols) * h;
            g2.setColor(Color.darkGray);
            g2.drawRect(x0, y0, w - 1, h - 1);
            paintMolecule(g2, cells.get(i), x0, y0, w, h);
        }
    }

    /** Paints the atoms as discs, the nearer (larger z) over the farther. */
    private void paintMolecule(Graphics2D g, Molecule m, int x0, int y0, int w, int h) {
        MolAtom[] atoms = m.getAtomArray();
        if (atoms.length == 0) {
            return;
        }
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (MolAtom a : atoms) {
            minx = Math.min(minx, a.getX());
            maxx = Math.max(maxx, a.getX());
            miny = Math.min(miny, a.getY());
            maxy = Math.max(maxy, a.getY());
        }
        double scale = Math.min(w, h) / (Math.max(maxx - minx, maxy - miny) + 2.0);
        double cx = x0 + w / 2.0 - scale * (minx + maxx) / 2, cy = y0 + h / 2.0 + scale * (miny + maxy) / 2;
        MolAtom[] order = atoms.clone();
        Arrays.sort(order, new Comparator<MolAtom>() {
            public int compare(MolAtom a1, MolAtom a2) {
                return Double.compare(a1.getZ(), a2.getZ());
            }
        });
        for (MolAtom a : order) {
            double r = scale * (a.getAtno() == 1 ? 0.25 : 0.4);
            Path2D.Double p = new Path2D.Double();
            for (int i = 0; i < disc.capacity() / 3; i++) {
                double x = cx + scale * a.getX() + r * disc.get(3 * i), y = cy - scale * a.getY() - r * disc.get(3 * i + 1);
                if (i == 0) {
                    p.moveTo(x, y);
                } else {
                    p.lineTo(x, y);
                }
            }
            p.closePath();
            Color c = a.getAtno() == 6 ? Color.gray : colors.getCpkColor(a.getAtno());
            g.setColor(c);
            g.fill(p);
            g.setColor(c.darker());
            g.draw(p);
        }
    }
}
