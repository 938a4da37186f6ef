/*
 * Stores a radius and a segment count and writes the point at one segment index on that circle, in
 * the z = 0 plane, into a float buffer as three floats.
 */
package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

public class Circle {

    public final static float R = 1f;
    public final static int S = 20;

    private final float radius;
    // The vertex count
    private final int segments;

    public Circle() {
        this.radius = R;
        this.segments = S;
    }

    public Circle(float radius, int segments) {
        this.radius = radius;
        this.segments = segments;
    }

    public float getR() {
        return radius;
    }

    public int getS() {
        return segments;
    }

    public void createVertex(final int index, FloatBuffer verticeBuffer) {

        // With 20 segments the step is 2π/20; index 5 gives π/2, so x ≈ 0 and y equals the radius.
        double segmentAngle = Math.PI * 2 / this.segments;

        float x = radius * (float) Math.cos(segmentAngle * index);
        float y = radius * (float) Math.sin(segmentAngle * index);
        float z = 0f;

        verticeBuffer.put(x);
        verticeBuffer.put(y);
        verticeBuffer.put(z);
    }
}
