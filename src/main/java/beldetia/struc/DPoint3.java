/*
 * A mutable 3D point with public fields; the copy constructor and set copy values, and distance is
 * Euclidean.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * A point or vector in 3D space.
 */
public class DPoint3 implements Serializable {
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * For example, the distance from (0,0,0) to (1,2,2) is sqrt(1+4+4) = 3.
     */
    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
