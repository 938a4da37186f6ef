package beldetia.marvin.common.swing;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A component that shows a molecule and turns mouse drags into transforms
 * of its painter, as the navigation mode says.
 */
public abstract class MolCanvas extends JComponent {
    private static final long serialVersionUID = 1L;

    /** Radians of rotation per pixel of drag. */
    private static final double ROT_PER_PIXEL = 0.01;

    /** The pointer position at the previous drag event. */
    protected int draggedPointerX;
    protected int draggedPointerY;

    /** The angle and the axis (x, y) of the latest rotation step. */
    protected double dragPhi;
    protected double dragPhiX;
    protected double dragPhiY;

    private long lastDragWhen;

    public abstract MolPainter getPainter();

    /** The center of the transforms, in view coordinates. */
    public abstract DPoint3 calcTransformCenter();

    /** Starts a drag at the event's point. */
    protected void initDrag(MouseEvent evt) {
        draggedPointerX = evt.getX();
        draggedPointerY = evt.getY();
        lastDragWhen = evt.getWhen();
        dragPhi = 0;
    }

    /** Milliseconds since the previous drag event. */
    protected long getDragTime(MouseEvent evt) {
        long t = evt.getWhen() - lastDragWhen;
        lastDragWhen = evt.getWhen();
        return t;
    }

    /** The navigation mode bits of the display options: 0, 8, 16, 24 or 32. */
    protected int getNavMode() {
        return getPainter().getCommon().getDispopts() & DispOptConsts.NAVMODE_MASK;
    }

    /** The center of the transforms of the navigation mode. */
    protected DPoint3 calcTransformCenter(int navmode) {
        return calcTransformCenter();
    }

    /**
     * Zooms by the vertical drag and, if rotate is set, turns in plane by the
     * horizontal drag.
     */
    protected void zoomRotate(MouseEvent evt, CTransform3D trans, boolean rotate) {
        int dx = evt.getX() - draggedPointerX, dy = evt.getY() - draggedPointerY;
        if (rotate) {
            dragPhi = dx * ROT_PER_PIXEL;
            dragPhiX = 0;
            dragPhiY = 0;
            trans.setRotation(0, 0, 1, -dragPhi);
        }
        trans.setScale(Math.exp(-dy * ROT_PER_PIXEL));
    }

    /** Turns in plane by the angle the pointer moved round the middle of the component. */
    protected void rotZ(MouseEvent evt, CTransform3D trans) {
        double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
        double a0 = Math.atan2(cy - draggedPointerY, draggedPointerX - cx);
        double a1 = Math.atan2(cy - evt.getY(), evt.getX() - cx);
        dragPhi = a1 - a0;
        dragPhiX = 0;
        dragPhiY = 0;
        trans.setRotation(0, 0, 1, dragPhi);
    }

    /** Turns in 3D about the axis across the drag. */
    protected void rot3D(MouseEvent evt, CTransform3D trans) {
        int dx = evt.getX() - draggedPointerX, dy = evt.getY() - draggedPointerY;
        double len = Math.hypot(dx, dy);
        if (len == 0) {
            return;
        }
        dragPhi = len * ROT_PER_PIXEL;
        dragPhiX = dy / len;
        dragPhiY = dx / len;
        trans.setRotation(dragPhiX, dragPhiY, 0, dragPhi);
    }
}
