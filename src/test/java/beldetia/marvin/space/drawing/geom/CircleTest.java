/*
 * Checks that Circle writes three floats x, y, z per vertex around the origin in the xy plane:
 * radius 2 in 4 segments gives (2,0,0), (0,2,0), (-2,0,0), (0,-2,0) in that order.
 */
package beldetia.marvin.space.drawing.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.FloatBuffer;

import org.junit.jupiter.api.Test;

class CircleTest {
    @Test
    void verticesGoRoundTheCircleInTheXyPlane() {
        Circle c = new Circle(2f, 4);
        FloatBuffer b = FloatBuffer.allocate(12);
        for (int i = 0; i < 4; i++) {
            c.createVertex(i, b);
        }
        assertArrayEquals(new float[] {2, 0, 0, 0, 2, 0, -2, 0, 0, 0, -2, 0}, b.array(), 1e-6f);
        // the default circle: radius 1 in 20 segments, a quarter turn in 5
        FloatBuffer q = FloatBuffer.allocate(3);
        new Circle().createVertex(5, q);
        assertArrayEquals(new float[] {0, 1, 0}, q.array(), 1e-6f);
    }
}
