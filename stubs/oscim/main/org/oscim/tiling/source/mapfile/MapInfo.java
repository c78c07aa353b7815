// Stand-in for the forked VTM library (org.oscim.tiling.source.mapfile.MapInfo): what a map file's
// header tells about the map.
package org.oscim.tiling.source.mapfile;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Unlike VTM's MapInfo, no zoom levels of the file's sub-files are kept.
 */
public class MapInfo {
    public final BoundingBox boundingBox;
    public final GeoPoint mapCenter;
    public final GeoPoint startPosition;
    public final Byte startZoomLevel;
    public final String projectionName;
    public final long mapDate;
    public final long fileSize;
    public final int fileVersion;
    public final String languagesPreference;
    public final String comment;
    public final String createdBy;

    public MapInfo(BoundingBox bbox, Byte zoom, GeoPoint start, String projection, long date, long size,
                   int version, String language, String comment, String createdBy) {
        this.boundingBox = bbox;
        this.startZoomLevel = zoom;
        this.startPosition = start;
        this.projectionName = projection;
        this.mapDate = date;
        this.fileSize = size;
        this.fileVersion = version;
        this.languagesPreference = language;
        this.comment = comment;
        this.createdBy = createdBy;
        this.mapCenter = bbox.getCenterPoint();
    }
}
