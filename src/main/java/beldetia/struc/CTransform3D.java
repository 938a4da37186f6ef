package beldetia.struc;

import java.io.Serializable;

/**
 * A 4x4 affine transformation of 3D points: rotation and scale about a
 * rotation center, followed by a translation.
 */
public class CTransform3D implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Row-major 4x4 matrix; the last row is (0, 0, 0, 1). */
    private final double[] m = new double[16];

    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    public void set(CTransform3D t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    /** Multiplies the linear part by a uniform scale. */
    public void setScale(double s) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m[r * 4 + c] *= s;
            }
        }
    }

    /** The uniform scale of the linear part. */
    public double getScale() {
        double a = m[0], b = m[4], c = m[8];
        return Math.sqrt(a * a + b * b + c * c);
    }

    public void setTranslation(double x, double y, double z) {
        m[3] = x;
        m[7] = y;
        m[11] = z;
    }

    /** Sets a rotation of angle (radians) about the axis (x, y, z), keeping the translation. */
    public void setRotation(double x, double y, double z, double angle) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m[0] = t * x * x + c;
        m[1] = t * x * y - s * z;
        m[2] = t * x * z + s * y;
        m[4] = t * x * y + s * z;
        m[5] = t * y * y + c;
        m[6] = t * y * z - s * x;
        m[8] = t * x * z - s * y;
        m[9] = t * y * z + s * x;
        m[10] = t * z * z + c;
    }

    /**
     * Makes the linear part act about the given center instead of the origin:
     * p' = L (p - c) + c + t.
     */
    public void setRotationCenter(DPoint3 c) {
        if (c == null) {
            return;
        }
        double lx = m[0] * c.x + m[1] * c.y + m[2] * c.z;
        double ly = m[4] * c.x + m[5] * c.y + m[6] * c.z;
        double lz = m[8] * c.x + m[9] * c.y + m[10] * c.z;
        m[3] += c.x - lx;
        m[7] += c.y - ly;
        m[11] += c.z - lz;
    }

    /** this = t * this (apply this first, then t). */
    public void mul(CTransform3D t) {
        double[] r = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += t.m[i * 4 + k] * m[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void transform(DPoint3 p) {
        double x = m[0] * p.x + m[1] * p.y + m[2] * p.z + m[3];
        double y = m[4] * p.x + m[5] * p.y + m[6] * p.z + m[7];
        double z = m[8] * p.x + m[9] * p.y + m[10] * p.z + m[11];
        p.x = x;
        p.y = y;
        p.z = z;
    }
}
