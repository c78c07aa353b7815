package com.dratetro.app.android.dratetro.core.data;

import android.net.Uri;

import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.cps.helper.LatLong;

import java.util.ArrayList;

/**
 * Tag - Objects of this class hold information specific to one tag such as tag id, types,
 * building, description, a short displayed name, location and floor.
 * Values that are not set are loaded lazily from the {@link DataHub}.
 */
public class Tag {
  public static final String HTTP_PROTOCOL = "https";

  /**
   * Type of a Dratetro tag.
   */
  @Deprecated
  public enum Type {
    /**
     * Each type is one char in the types key of a tag URI. AUTH carries a 4-char parameter right
     * after its char.
     */
    STANDARD,
    PARKING,
    PIN,
    ROUTING, AUTH(4),
    UNKNOWN, /* for a char that is not a known type */
    INVALID;

  String parameter = null;
  int parameterLength = 0;

  public int getParameterLength() {
    return parameterLength;
  }

  Type() {
    // no parameter
  }

  Type(final int parameterLength) {
    this.parameterLength = parameterLength;
  }

  /**
   * Parsing a Tags Type according to pX convention
   * @param c type char
   * @return Type for Tag
   */
  public static Type getTypeFromChar(final char c) {
    // Only 'p' and 'a' are recognised, so STANDARD, PIN, ROUTING and INVALID never come from a
    // char.
    switch(String.valueOf(c)) {
      case "p":
        return PARKING;
      case "a":
        return AUTH;
    }
    return UNKNOWN;
  }

  /**
   * Parsing a Tags Type according to pX convention
   * @param dratetroUri tag uri to read the types from
   * @return ArrayList of Tag types
   */
  public static ArrayList<Type> getTypes(String dratetroUri) {
      ArrayList<Type> types = new ArrayList<Type>(1);
      String pX = Utils.getDratetroUriTypesWithParametersKey(dratetroUri);
      // Without a types key, the tag is STANDARD only.
      if (pX == null) {
        types.add(STANDARD);
        return types;
      }

      for (int i = 0; i < pX.length(); i++)
      {
        Type t = getTypeFromChar(pX.charAt(i));
        // Unknown chars and repeated types are skipped together with their parameter, e.g.
        // "pa1234p" yields PARKING and AUTH, and the second 'p' is dropped.
        if (t == UNKNOWN || types.contains(t)) {
          // skip the parameter of this type as well
          i += t.getParameterLength();
          continue;
        }

        // The parameter is the next getParameterLength() chars. If fewer remain, the type is still
        // added without one, e.g. "a12" yields AUTH with no parameter.
        if (t.getParameterLength() > 0 && pX.length() >= i + 1 + t.getParameterLength()) {
          t.parameter = pX.substring(i + 1, i + 1 + t.getParameterLength());
        }
        else if (t.getParameterLength() > 0 && pX.length() < i + 1 + t.getParameterLength()) {
          // parameter too short: the type is added without it, not with an earlier tag's
          t.parameter = null;
        }
        types.add(t);
        // Skips the parameter chars; the loop's own i++ then steps to the next type char.
        i += t.getParameterLength();
      }

      return types;
    }
  }


  private final String tagId;
  private Long buildingId;
  private final Long parentBuildingId;
  private String displayName = null;
  private String description = null;
  private LatLong location;
  private Integer floor = null; // loaded lazily when not set
  private final ArrayList<Type> types;
  private final DataHub dataHub;

  public Tag(final DataHub dataHub, final String uri) {
    // Types are read from a URI rebuilt from the extracted id, not from the uri passed in.
    this.tagId = Utils.extractDratetroId(uri);
    this.types = Type.getTypes("https://tags.example/" + tagId);
    this.dataHub = dataHub;
    // Runs once tagId and types are set, because this tag itself is handed to the DataHub.
    this.buildingId = dataHub.getBuildingID(this, null);
      this.parentBuildingId = getBuildingID() != null ? dataHub.getBuildingParentID(getBuildingID()) : null;
  }

  public Tag(final DataHub dataHub, final Uri uri) {
    this(dataHub, uri.toString());
  }

  /**
   * Constructor for a Tag with a location parameter.
   *
   * @param uri         complete Dratetro url
   * @param geoPos      geographic coordinates of the Tag in Degree
   * @param floor       logical number of the floor
   * @param buildingId  currently unused
   * @param displayName displayed name of the Tag
   */
  public Tag(final DataHub dataHub, final String uri, final LatLong geoPos, final int floor, final long buildingId,
    final String displayName) {
    // Values given here are stored, so their getters never ask the DataHub. Other fields still
    // load lazily.
    this(dataHub, uri);
    this.location = geoPos;
    this.floor = floor;
    this.displayName = displayName;
  }

  @Override
  public String toString() {
    return getUri().toString();
  }

  public Long getBuildingID() {
    return this.buildingId;
  }

  public String getDescription() {
    // A null field means not loaded. A loaded value is kept, but a null result from the DataHub is
    // fetched again on the next call.
    if (description == null) {
      description = dataHub.getDescription(this);
    }
    return description;
  }

  public String getDisplayName() {
    if (displayName == null) {
      displayName = dataHub.getDisplayName(this);
    }
    return displayName;
  }

  public int getFloor() {
    if (floor == null) {
      floor = dataHub.getFloor(this);
    }
    return floor;
  }

  public LatLong getLocation() {
    if (location == null) {
      this.location = dataHub.getLocation(this);
    }
    return location;
  }

  public Long getParentBuildingID() {
    return this.parentBuildingId;
  }

  /**
   * Scheme form "dratetro:" plus the tag id, unlike getUri, which builds the https form.
   */
  public Uri getProtocol() {
    return Uri.parse("dratetro:" + this.tagId);
  }

  public String getTagID() {
    return this.tagId;
  }

  /**
   * Getter for Enum Type {@link #types}
   *
   * @param typeToGet Type to get from {@link #types}
   * @return instance of Type if contained in {@link #types}, null otherwise
   */
  public Type getTypeFromTag(final Type typeToGet) {
    // Returns the enum constant itself, so null is the only sign that the type is absent.
    for (final Type type : this.types) {
      if (type == typeToGet) {
        return type;
      }
    }
    return null;
  }

  /**
   * Getter for Enum Type {@link #types}
   *
   * @return Instance of {@link #types}
   */
  public ArrayList<Type> getTypes() {
    // This is the tag's own list, not a copy, so changes to it alter this tag.
    return this.types;
  }

  public Uri getUri() {
    return Uri.parse("https://tags.example/" + this.tagId);
  }

  /**
   * Replaces the id looked up in the constructor. The parent building id is not recomputed.
   */
  public void setBuildingID(final long buildingId) {
    this.buildingId = buildingId;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public void setFloor(final int floor) {
    this.floor = floor;
  }

  public void setLocation(final LatLong location) {
    this.location = location;
  }

}
