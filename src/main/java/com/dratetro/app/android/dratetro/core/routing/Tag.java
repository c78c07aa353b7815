/*
 * Immutable ITag holding a display name and coordinates, set once in the constructor.
 */
package com.dratetro.app.android.dratetro.core.routing;

import com.dratetro.base.routing.ITag;

import org.jetbrains.annotations.NotNull;

/**
 * Tag with latitude and longitude.
 */
@Deprecated
public class Tag implements ITag {
  private final String displayName;
  private final double latitude;
  private final double longitude;

  public Tag(String displayName, double latitude, double longitude) {
    this.displayName = displayName;
    this.latitude = latitude;
    this.longitude = longitude;
  }

   @NotNull
  @Override
  public String getDisplayname() {
    return displayName;
  }

  @Override
  public double getLatitude() {
    return latitude;
  }

  @Override
  public double getLongitude() {
    return longitude;
  }

}
