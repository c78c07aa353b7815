// Stand-in for the forked VTM library (org.oscim.renderer.bucket.RenderBucket): one list entry of
// render data of one type and level; counts the vertices it was given (no GPU upload here).
package org.oscim.renderer.bucket;

public abstract class RenderBucket {
    public static final byte LINE = 0;
    public static final byte TEXLINE = 1;
    public static final byte POLYGON = 2;
    public static final byte MESH = 3;
    public static final byte EXTRUSION = 4;
    public static final byte HAIRLINE = 5;
    public static final byte SYMBOL = 6;
    public static final byte BITMAP = 7;
    public static final byte CIRCLE = 8;

    public RenderBucket next;
    public final byte type;
    public int level;
    public int numVertices;

    protected RenderBucket(byte type) {
        this.type = type;
    }

    public void clear() {
        numVertices = 0;
    }

    /** Final step before the bucket would be compiled. */
    protected void prepare() {
    }

    protected void addVertices(org.oscim.core.GeometryBuffer geom) {
        numVertices += geom.getNumPoints();
    }
}
