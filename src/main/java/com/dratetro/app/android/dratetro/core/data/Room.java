/*
 * Holds a room's id, name, corners, floor, image, content and panorama addresses, and colors in
 * mutable fields. The color getters return the stored hex strings with a leading '#'.
 * getColorOpacity derives the opacity from an eight-digit color or falls back to a default. Two
 * setters normalise input: a content address of "null" text becomes null, and a bare image name
 * becomes a full image address.
 */
package com.dratetro.app.android.dratetro.core.data;

import android.util.Patterns;

import com.dratetro.cps.helper.LatLong;

import java.util.List;

public class Room {

  private long id;
  private String name;
  private List<LatLong> corners;
  private int floor;

  private String imageUri;
  /**
   * Images default to 90 by 90 until a setter changes them.
   */
  private int imageWidth = 90;
  private int imageHeight = 90;

  private String contentUri;

  /**
   * Opacity used whenever the color carries no alpha digits.
   */
  private static int defaultColorOpacity = 19;
  private static String defaultColor = "ff0000";

  private String tagId = null;

  /**
   * Empty by default, so getColor returns "#" until set; only a null color falls back to
   * defaultColor.
   */
  private String color = "";
  private String bgColor = "";
  private String textColor = "";

  private String panoramaUri;

  //------------- getter -----------//
  public String getBgColor() {
    return "#" + bgColor;
  }

  public String getColor() {
    if (color != null) {
      return "#" + color;
    } else {
      return "#" + defaultColor;
    }
  }

  public int getColorOpacity() {

    // Length 9 means '#' plus eight hex digits, alpha first. For example, "#80ff0000" gives 0x80 =
    // 128; any other length yields 19.
    if (getColor().length() == 9) {
      //user defined color with opacity
      return Integer.parseInt(getColor().substring(1, 3), 16);
    }
    return defaultColorOpacity;
  }


  public String getContentUri() {
    return contentUri;
  }

  public List<LatLong> getCorners() {
    return corners;
  }

  public int getFloor() {
    return floor;
  }

  public long getID() {
    return id;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public String getImageUri() {
    return imageUri;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public String getName() {
    return name;
  }

  public String getPanoramaUri() {
    return panoramaUri;
  }

  /**
   * Returns the same image address as getImageUri.
   */
  public String getPoiUri() {
    return imageUri;
  }

  public String getTagId() {
    return this.tagId;
  }

  public String getTextcolor() {
    return "#" + textColor;
  }

  //------------- setter ------------//
  public void setBgColor(final String bgColor) {
    this.bgColor = bgColor;
  }

  public void setColor(final String color) {
    this.color = color;
  }

  public void setContentUri(final String contentUri) {
    // Null and the literal text "null", in any letter case, are both stored as null.
    if (contentUri != null && !contentUri.equalsIgnoreCase("null")) {
      this.contentUri = contentUri;
    } else {
      this.contentUri = null;
    }


  }

  public void setCorners(final List<LatLong> corners) {
    this.corners = corners;
  }

  public void setFloor(final int floor) {
    this.floor = floor;
  }

  public void setID(final long id) {
    this.id = id;
  }

  public void setImageHeith(final int imageHeight) {
    this.imageHeight = imageHeight;
  }

  /**
   * A value that is not a web URL is taken as an image name and expanded under the fixed image
   * base with a .png suffix; null stays null.
   */
  public void setImageUri(String imageUri) {
    //Create full URL
    if (imageUri != null && !Patterns.WEB_URL.matcher(imageUri).matches()) {
      imageUri = "https://content.example/rooms/img/" + imageUri + ".png";
    }
    this.imageUri = imageUri;
  }

  public void setImageWidth(final int imageWidth) {
    this.imageWidth = imageWidth;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setPanoramaUri(final String panoramaUrl) {
    this.panoramaUri = panoramaUrl;
  }

  public void setTagId(final String parcelId) {
    this.tagId = parcelId;
  }

  public void setTextcolor(final String textColor) {
    this.textColor = textColor;
  }

  //---- overide ------//
  @Override
  public String toString() {
    return "Roomname: " + name + " Uri: " + contentUri;
  }
}
