package beldetia.marvin.view;

import beldetia.common.util.ColorParser;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Vector;

/**
 * Runs the RasMol script commands of a cell (module <code>view.RasMolScripter</code>).
 * The panel hands it, through {@link #modfunc}, the commands (a Vector of
 * strings, the <code>load</code> command already done by the loader), the cell
 * index, the panel and then the cell's painter, which runs the script and
 * returns the Throwable of the first command that cannot be carried out, or null.
 * <p>
 * Commands (case does not matter): <code>background &lt;color&gt;</code> (a name,
 * #rrggbb or [r,g,b]); <code>wireframe</code>, <code>sticks</code>,
 * <code>ballstick</code> or <code>ball&amp;stick</code>, <code>spacefill</code>
 * (the panel's rendering style, and the cell's own for a molecule of the
 * other dimension); <code>color cpk|mono</code> (the panel's color scheme);
 * <code>rotate x|y|z &lt;degrees&gt;</code> about the screen axes;
 * <code>zoom &lt;percent&gt;</code> of the size that fits the cell;
 * <code>translate x|y &lt;value&gt;</code>, a move by that percentage of half the
 * cell (x to the right, y up).
 */
public class RasMolScripter extends MarvinModule {
    private Vector script;
    private int cellIndex;
    private ViewPanel panel;

    public Object modfunc(Object arg) {
        if (arg instanceof Vector) {
            script = (Vector) arg;
        } else if (arg instanceof Integer) {
            cellIndex = ((Integer) arg).intValue();
        } else if (arg instanceof ViewPanel) {
            panel = (ViewPanel) arg;
        } else if (arg instanceof MolPainter) {
            try {
                run((MolPainter) arg);
            } catch (Exception ex) {
                return ex;
            }
        }
        return null;
    }

    private void run(MolPainter mp) throws Exception {
        ViewCanvas canvas = panel.getCanvas(cellIndex);
        if (canvas != null) {
            // the cell takes its new document now, so that fitting it later does not undo the moves
            canvas.paintGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(),
                    new Dimension(0, 0), true, 1.0, 0);
        }
        for (Object o : script) {
            String cmd = o.toString().trim();
            String[] w = cmd.toLowerCase(Locale.ROOT).split("\\s+");
            try {
                if (!command(w, cmd, mp, canvas)) {
                    throw new IllegalArgumentException("Unknown command: " + cmd);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                throw new IllegalArgumentException("Bad command: " + cmd, ex);
            }
        }
        panel.repaintMolComponent(cellIndex);
    }

    /** Carries out one command; false if it is not a command the viewer knows. */
    private boolean command(String[] w, String cmd, MolPainter mp, ViewCanvas canvas) {
        switch (w[0]) {
            case "background":
                Color c = parseColor(cmd.substring(w[0].length()).trim());
                if (canvas != null) {
                    canvas.setMolbg(c);
                }
                mp.setBackground(c);
                return true;
            case "wireframe":
            case "sticks":
            case "spacefill":
                setRendering(w[0], mp);
                return true;
            case "ballstick":
            case "ball&stick":
                setRendering("ballstick", mp);
                return true;
            case "color":
            case "colour":
                if (!w[1].equals("cpk") && !w[1].equals("mono")) {
                    return false;
                }
                panel.setColorScheme(w[1]);
                return true;
            case "rotate":
                int axis = "xyz".indexOf(w[1]);
                if (w[1].length() != 1 || axis < 0) {
                    return false;
                }
                CTransform3D r = new CTransform3D();
                r.setRotation(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0,
                        Math.toRadians(Double.parseDouble(w[2])));
                transform(r, mp);
                return true;
            case "zoom":
                CTransform3D z = new CTransform3D();
                z.setScale(Double.parseDouble(w[1]) / 100 / mp.getRTransform().getScale());
                transform(z, mp);
                return true;
            case "translate":
                Dimension size = canvas != null ? canvas.getSize() : new Dimension();
                double v = Double.parseDouble(w[2]) / 100 * MolPainter.BOND_LENGTH / mp.getScale();
                CTransform3D t = new CTransform3D();
                if (w[1].equals("x")) {
                    t.setTranslation(v * size.width / 2, 0, 0);
                } else if (w[1].equals("y")) {
                    t.setTranslation(0, v * size.height / 2, 0);
                } else {
                    return false;
                }
                mp.transform(t, false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the panel's rendering, and the cell's own when its molecule is not
     * of the panel's dimension (the panel draws those with the stored one).
     */
    private void setRendering(String r, MolPainter mp) {
        panel.setRendering(r);
        MDocument doc = panel.getDocument(cellIndex);
        if (doc != null && doc.getPrimaryMolecule().getDim() != panel.getCleanDim()) {
            mp.setRendering(r);
        }
    }

    /** Applies a rotation or scale about the molecule's center as the cell shows it. */
    private void transform(CTransform3D t, MolPainter mp) {
        MDocument doc = panel.getDocument(cellIndex);
        if (doc != null) {
            DPoint3 c = doc.calcCenter();
            mp.getRTransform().transform(c);
            t.setRotationCenter(c);
        }
        mp.transform(t, true);
    }

    private static Color parseColor(String s) {
        if (s.startsWith("[") && s.endsWith("]")) {
            String[] rgb = s.substring(1, s.length() - 1).trim().split("\\s*,\\s*");
            return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
        }
        return ColorParser.parseColor(s);
    }
}
