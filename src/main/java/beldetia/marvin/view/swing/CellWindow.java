package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A detached cell: the cell's molecule enlarged in a window of its own, in a
 * {@link ViewCanvas} in window mode that takes over the cell's painter, so it
 * is navigated like the cell. Closing the window gives the painter back to the
 * view handler, which shows the cell again.
 */
public class CellWindow extends JFrame implements CallbackIface {
    private static final long serialVersionUID = 1L;

    private final ViewCanvas canvas;

    /**
     * @param scale the scale the molecule is first shown at (pixels per C-C bond)
     */
    public CellWindow(ViewPanel vp, final ViewHandler handler, final int cellIndex, MDocument doc,
                      MolPainter painter, double scale, String title) {
        super(title);
        canvas = new ViewCanvas(vp, doc, painter, cellIndex);
        canvas.setWinmode(1);
        canvas.setReqScale(scale);
        canvas.setDocument(doc, painter, cellIndex);
        canvas.setCursor(vp.getCurrentCursor());
        getContentPane().add(canvas);
        // the panel's keys (navigation modes, ...) work in the window too
        JComponent cp = (JComponent) getContentPane();
        cp.setActionMap(vp.getActionMap());
        for (int c : new int[] {JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, JComponent.WHEN_IN_FOCUSED_WINDOW}) {
            KeyStroke[] keys = vp.getInputMap(c).allKeys();
            for (int i = 0; keys != null && i < keys.length; i++) {
                cp.getInputMap(c).put(keys[i], vp.getInputMap(c).get(keys[i]));
            }
        }
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                handler.unsetWinmode(cellIndex, canvas.getPainter(), canvas.getPainter().getScale());
            }
        });
        pack();
        setLocationRelativeTo(vp);
    }

    public ViewCanvas getCanvas() {
        return canvas;
    }

    /** Shows the molecule at the given scale, resizing the window to it. */
    public void setScale(double scale) {
        canvas.setReqScale(scale);
        pack();
    }

    /** "startrot", "stoprot" and any other message repaint the molecule. */
    public Object callback(String what, Object param) {
        canvas.repaint();
        return null;
    }
}
