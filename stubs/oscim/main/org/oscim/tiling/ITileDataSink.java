// Stand-in for the forked VTM library (org.oscim.tiling.ITileDataSink): receives a tile's elements
// (the fork passes a second, pixel-space element) and the end of the query.
package org.oscim.tiling;

import org.oscim.core.MapElement;

public interface ITileDataSink {
    void process(MapElement element, MapElement pixel);

    void completed(QueryResult result);
}
