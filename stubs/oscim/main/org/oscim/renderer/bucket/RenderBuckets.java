// Stand-in for the forked VTM library (org.oscim.renderer.bucket.RenderBuckets): the buckets of a
// tile or renderer as a list ordered by level; one bucket per level and type.
package org.oscim.renderer.bucket;

import org.oscim.layers.tile.MapTile;

public class RenderBuckets extends MapTile.TileData {
    private RenderBucket buckets;

    public RenderBucket get() {
        return buckets;
    }

    /** Replaces the list with the given bucket (and whatever follows it). */
    public void set(RenderBucket bucket) {
        buckets = bucket;
    }

    /** Clears every bucket of the list and empties it. */
    public void clear() {
        for (RenderBucket b = buckets; b != null; b = b.next)
            b.clear();
        buckets = null;
    }

    public void prepare() {
        for (RenderBucket b = buckets; b != null; b = b.next)
            b.prepare();
    }

    /**
     * Only clears the bucket list in this stub; VTM's dispose also releases the GPU buffer objects
     * that the buckets were compiled into.
     */
    @Override
    protected void dispose() {
        clear();
    }

    public LineBucket getLineBucket(int level) {
        return (LineBucket) getBucket(level, RenderBucket.LINE);
    }

    public LineTexBucket getLineTexBucket(int level) {
        return (LineTexBucket) getBucket(level, RenderBucket.TEXLINE);
    }

    public PolygonBucket getPolygonBucket(int level) {
        return (PolygonBucket) getBucket(level, RenderBucket.POLYGON);
    }

    public MeshBucket getMeshBucket(int level) {
        return (MeshBucket) getBucket(level, RenderBucket.MESH);
    }

    public CircleBucket getCircleBucket(int level) {
        return (CircleBucket) getBucket(level, RenderBucket.CIRCLE);
    }

    private RenderBucket getBucket(int level, byte type) {
        RenderBucket prev = null;
        RenderBucket b = buckets;
        while (b != null && (b.level < level || (b.level == level && b.type < type))) {
            prev = b;
            b = b.next;
        }
        if (b != null && b.level == level && b.type == type) return b;
        RenderBucket created = create(type);
        created.level = level;
        created.next = b;
        if (prev == null) buckets = created;
        else prev.next = created;
        return created;
    }

    private static RenderBucket create(byte type) {
        switch (type) {
            case RenderBucket.LINE:
                return new LineBucket(0);
            case RenderBucket.TEXLINE:
                return new LineTexBucket(0);
            case RenderBucket.POLYGON:
                return new PolygonBucket(0);
            case RenderBucket.MESH:
                return new MeshBucket(0);
            case RenderBucket.CIRCLE:
                return new CircleBucket(0);
            // Any other type throws in this stub, including hairline, which VTM's own
            // RenderBuckets creates through getHairLineBucket.
            default:
                throw new IllegalArgumentException("bucket type " + type);
        }
    }
}
