// Stand-in for the forked VTM library (org.oscim.tiling.source.mapfile.MapFileTileSource): a
// mapsforge binary map file (.map). open() reads and checks the file header (magic, version,
// bounding box, start position and zoom, language, comment, creator) into a MapInfo. The tile
// data (ways and areas) is not decoded, since nothing is drawn here: tile queries complete with
// no elements.
package org.oscim.tiling.source.mapfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

/**
 * close() releases nothing, because open() holds the file only while it reads the header. A query
 * on a source whose open() has not succeeded completes as FAILED.
 */
public class MapFileTileSource extends TileSource {
    static final String MAGIC = "mapsforge binary OSM";

    private String mapFile;
    private String preferredLanguage;
    private MapInfo mapInfo;

    public MapFileTileSource() {
        this(0, 17, 17);
    }

    public MapFileTileSource(int zoomMin, int zoomMax) {
        this(zoomMin, zoomMax, zoomMax);
    }

    public MapFileTileSource(int zoomMin, int zoomMax, int overZoom) {
        super(zoomMin, zoomMax, overZoom);
    }

    /** False when the path is not a readable file. */
    public boolean setMapFile(String filename) {
        File file = new File(filename);
        if (!file.isFile() || !file.canRead()) return false;
        mapFile = file.getAbsolutePath();
        return true;
    }

    public String getMapFile() {
        return mapFile;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    /** The header of the opened file; null before open() succeeded. */
    public MapInfo getMapInfo() {
        return mapInfo;
    }

    @Override
    public OpenResult open() {
        if (mapFile == null) return new OpenResult("no map file set");
        try (InputStream in = new FileInputStream(mapFile)) {
            mapInfo = readHeader(new DataInputStream(in));
            return OpenResult.SUCCESS;
        } catch (IOException | RuntimeException e) {
            mapInfo = null;
            return new OpenResult("invalid map file " + mapFile + ": " + e.getMessage());
        }
    }

    @Override
    public void close() {
    }

    @Override
    public ITileDataSource getDataSource() {
        return new ITileDataSource() {
            @Override
            public void query(MapTile tile, ITileDataSink sink) {
                sink.completed(mapInfo != null ? QueryResult.SUCCESS : QueryResult.FAILED);
            }

            @Override
            public void dispose() {
            }

            @Override
            public void cancel() {
            }
        };
    }

    static MapInfo readHeader(DataInputStream in) throws IOException {
        byte[] magic = new byte[MAGIC.length()];
        in.readFully(magic);
        if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII)))
            throw new IOException("invalid magic byte");
        int headerSize = in.readInt();
        if (headerSize < 70 || headerSize > 1000000)
            throw new IOException("invalid remaining header size: " + headerSize);
        int version = in.readInt();
        if (version < 3 || version > 5)
            throw new IOException("unsupported file version: " + version);
        // The header's file size is stored as read; the mapsforge reader checks it against the
        // file's real length, and this stub does not.
        long fileSize = in.readLong();
        long date = in.readLong();
        double minLat = in.readInt() / 1e6, minLon = in.readInt() / 1e6;
        double maxLat = in.readInt() / 1e6, maxLon = in.readInt() / 1e6;
        if (minLat > maxLat || minLon > maxLon)
            throw new IOException("invalid bounding box");
        BoundingBox bbox = new BoundingBox(minLat, minLon, maxLat, maxLon);
        in.readShort(); // tile size
        // Any projection name passes here, while mapsforge rejects files that are not Mercator.
        String projection = readString(in);
        int flags = in.readUnsignedByte();
        GeoPoint start = null;
        Byte zoom = null;
        String language = null, comment = null, createdBy = null;
        if ((flags & 0x40) != 0) start = new GeoPoint(in.readInt() / 1e6, in.readInt() / 1e6);
        if ((flags & 0x20) != 0) zoom = in.readByte();
        if ((flags & 0x10) != 0) language = readString(in);
        if ((flags & 0x08) != 0) comment = readString(in);
        // Reading stops after the optional fields: the tag lists and zoom interval table that
        // follow in a real header are never read.
        if ((flags & 0x04) != 0) createdBy = readString(in);
        return new MapInfo(bbox, zoom, start, projection, date, fileSize, version, language, comment, createdBy);
    }

    /** A string with its byte length as a variable-length unsigned int in front. */
    private static String readString(DataInputStream in) throws IOException {
        int len = 0, shift = 0, b;
        do {
            b = in.readUnsignedByte();
            len |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
