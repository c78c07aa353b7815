/*
 * Extends Tag with a category and an image path and type for a point of interest, all fixed at
 * construction. The coordinates, floor and display name go to Tag's location constructor. getLat
 * and getLon read the coordinates back from that location.
 */
package com.dratetro.app.android.dratetro.core.data;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.cps.helper.LatLong;

/**
 * A Poi stands for a Point of Interest
 */
public class Poi extends Tag {

    private final String category;
    private final String imagePath;
    private final String imageType;

  public Poi(final DataHub dataHub, final String category, final String tagId, final double lat, final double lon,
    final int floor, final long buildingId, final String displayName,
    final String imagePath, final String imageType) {
    // tagId is passed where Tag expects a uri, and Tag extracts the id from it.
    super(dataHub, tagId, new LatLong(lat, lon), floor, buildingId, displayName);
    this.category = category;
    this.imagePath = imagePath;
    this.imageType = imageType;
  }

  public String getCategory() {
    return category;
  }

  public String getImagePath() {
    return imagePath;
  }

  public String getImageType() {
    return imageType;
  }

  public double getLat() {
    return getLocation().latitude;
  }

  public double getLon() {
    return getLocation().longitude;
  }

}
