package beldetia.marvin.common.swing;

import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Drag and drop of molecules for a component, carried out by a module.
 * The module (a {@link MarvinModule}) first gets <code>modfunc(new Object[]
 * {component, panel})</code>; then <code>getSomething("drag")</code> gives the
 * Transferable to drag out (null: no drag), <code>getSomething("canImport")</code>
 * whether drops are taken, and <code>modfunc(transferable)</code> imports a
 * drop, returning Boolean.TRUE if it did.
 * A drag starts when the mouse, pressed in the component, is dragged out of it.
 */
public class DnD extends DropTargetAdapter implements DragGestureListener {
    private final MarvinModule module;
    private final Component component;
    private final int defaultAction;
    private int debug;
    /** Whether a drag from this component is going on. */
    private boolean dragging;

    /**
     * @param moduleName the module that does the work, e.g. "view.swing.ViewDnD"
     * @param component the component molecules are dragged from and dropped on
     * @param panel the panel the component belongs to
     * @param owner the component that owns the transfer
     * @param actions the drag actions (DnDConstants)
     * @param action the name of the default action, a DnDConstants field
     * @param debug debug level
     */
    public DnD(String moduleName, Component component, MolPanel panel, Component owner,
               int actions, String action, int debug) {
        this.component = component;
        this.debug = debug;
        int a;
        try {
            a = DnDConstants.class.getField(action).getInt(null);
        } catch (ReflectiveOperationException ex) {
            a = DnDConstants.ACTION_COPY;
        }
        defaultAction = a;
        module = (MarvinModule) MarvinModule.load(moduleName, owner);
        module.modfunc(new Object[] {component, panel});
        if (!GraphicsEnvironment.isHeadless()) {
            new DragOutRecognizer(DragSource.getDefaultDragSource(), component, actions);
            new DropTarget(component, actions, this, true);
        }
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    /** Imports the data into the component, as a drop does; true if it did. */
    public boolean importData(Transferable t) {
        return Boolean.TRUE.equals(module.modfunc(t));
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
        Transferable t = (Transferable) module.getSomething("drag");
        if (t == null) {
            return;
        }
        try {
            dragging = true;
            dge.startDrag(null, t, new DragSourceAdapter() {
                public void dragDropEnd(DragSourceDropEvent e) {
                    dragging = false;
                }
            });
        } catch (InvalidDnDOperationException ex) {
            dragging = false;
            if (debug > 0) {
                ex.printStackTrace();
            }
        }
    }

    private boolean canImport() {
        return !dragging && Boolean.TRUE.equals(module.getSomething("canImport"));
    }

    public void dragEnter(DropTargetDragEvent e) {
        if (!canImport()) {
            e.rejectDrag();
        }
    }

    public void drop(DropTargetDropEvent e) {
        if (!canImport()) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(defaultAction);
        e.dropComplete(importData(e.getTransferable()));
    }

    /** Recognizes a drag with the left button that leaves the component. */
    private class DragOutRecognizer extends MouseDragGestureRecognizer {
        private static final long serialVersionUID = 1L;

        DragOutRecognizer(DragSource ds, Component c, int actions) {
            super(ds, c, actions, DnD.this);
        }

        public void mousePressed(MouseEvent e) {
            resetRecognizer();
            if (SwingUtilities.isLeftMouseButton(e)) {
                appendEvent(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            resetRecognizer();
        }

        public void mouseDragged(MouseEvent e) {
            if (!events.isEmpty() && !component.contains(e.getPoint())) {
                MouseEvent first = (MouseEvent) events.get(0);
                appendEvent(e);
                fireDragGestureRecognized(defaultAction, first.getPoint());
            }
        }
    }
}
