/*
 * List of border points tagged with a numeric id; the constructor copies the given points into
 * this list.
 */
package com.dratetro.app.android.dratetro.core.helper;

import java.util.ArrayList;

// Easy direct access link to borders coordinates
public class RegionPolygon extends ArrayList<PointD> {
    private long id;

    public RegionPolygon(long id, ArrayList<PointD> borderPoints) {
        super(borderPoints);
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
