/*
 * Map marker with a floor, a zoom range, hidden and navigation flags, an optional caption label
 * and an optional tap action invoked by reflection. Constructors chain into one of two forms that
 * call the base class. Those forms set floor, id and flags and then build the label from the
 * title. onTap runs the stored method only while the marker is neither hidden nor faded out.
 */
package com.bririrex.components;

import android.graphics.Color;

import com.bririrex.interfaces.VTMMarkerBehaviors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.LabeledMarkerInterface;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.TextStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VTMMarker extends ClusteredMarkerItem implements LabeledMarkerInterface, VTMMarkerBehaviors {
	private static final Logger logger2 = LoggerFactory.getLogger(VTMMarker.class);

	private final String dratetroId;
	private VTMTextItemWrapper label;
	public float currentRotation = 0f;

	/**
	 * Default bounds returned by getMinZoom and getMaxZoom are 20 and 26 until the setters change
	 * them.
	 */
	private byte minZoomLevel = 20;
	private byte maxZoomLevel = 26;

	private boolean showWhileNavigating = false;
	private boolean hidden = false;

	private int floor;

	// attributes that are used when onTap is called
	private Method tapMethod = null;
	private Object tapTarget = null;
	private Object[] tapArgs = null;

	public VTMMarker(String title, String description, final GeoPoint geoPoint, int floor, String dratetroId) {
		// Shorter constructors default favorite to false and cluster priority to 0 when they are
		// not given, with a null uid and showWhileNavigating false.
		this(title, description, geoPoint, false, floor, dratetroId);
	}

	public VTMMarker(String title, String description, final GeoPoint geoPoint, boolean favorite, int floor, String dratetroId) {
		this(null, title, description, geoPoint, favorite, false, floor, dratetroId, 0);
	}

	public VTMMarker(String title, String description, final GeoPoint geoPoint, boolean favorite, int floor, String dratetroId, int clusterPriority) {
		this(null, title, description, geoPoint, favorite, false, floor, dratetroId, clusterPriority);
	}

	public VTMMarker(Object uid, String title, String description, final GeoPoint geoPoint, boolean favorite, boolean showWhileNavigating, int floor, String dratetroId) {
		// Same as the next constructor, with cluster priority 0.
		super(uid, title, description, geoPoint, false, false, 0);
		this.floor = floor;
		this.dratetroId = dratetroId;
		setFavorite(favorite);
		this.showWhileNavigating = showWhileNavigating;

		buildLabel();
	}

	public VTMMarker(Object uid, String title, String description, final GeoPoint geoPoint, boolean favorite, boolean showWhileNavigating, int floor, String dratetroId, int clusterPriority) {
		super(uid, title, description, geoPoint, false, false, clusterPriority);
		this.floor = floor;
		this.dratetroId = dratetroId;
		setFavorite(favorite);
		this.showWhileNavigating = showWhileNavigating;

		buildLabel();
	}

	private void buildLabel() {
		// A null title leaves the label null, so getLabel returns null.
		if (getTitle() != null) {
			TextStyle style = TextStyle.builder()
							.fontSize(32)
							.fontStyle(Paint.FontStyle.BOLD)
							.strokeColor(Color.WHITE)
							.strokeWidth(4)
							.color(Color.DKGRAY)
							.isCaption(true)
							.build();
			// The caption uses the marker's title, point and cluster priority.
			label = new VTMTextItemWrapper(getTitle(), style, getPoint(), getClusterPriority());
		} else {
			label = null;
		}
	}

	@Override
	public VTMTextItemWrapper getLabel() {
		return this.label;
	}

	@Override
	public byte getMinZoom() {
		return minZoomLevel;
	}

	@Override
	public void setMinZoom(byte minZoom) {
		this.minZoomLevel = minZoom;
	}

	@Override
	public byte getMaxZoom() {
		return maxZoomLevel;
	}

	@Override
	public void setMaxZoom(byte maxZoom) {
		this.maxZoomLevel = maxZoom;
	}

	@Override
	public boolean isShownWhileNavigating() {
		return showWhileNavigating;
	}

	@Override
	public void setShownWhileNavigating(boolean showWhileNavigating) {
		this.showWhileNavigating = showWhileNavigating;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public int getFloor() {
		return floor;
	}

	@Override
	public void setFloor(int floor) {
		this.floor = floor;
	}

	public void addMethodForTapInterface(Method method, Object target, Object... args) {
		// Replaces any earlier tap action. The args are stored as given and passed to the method
		// on each tap.
		tapMethod = method;
		tapTarget = target;
		tapArgs = args;
	}

	public void removeMethodForTapInterface() {
		tapMethod = null;
		tapTarget = null;
		tapArgs = null;
	}

	public void onTap() {
		// A tap does nothing when no method is stored or when the marker is hidden or faded out.
		if (tapMethod != null && !isHidden() && !invisibleByFade()) {
			try {
				tapMethod.invoke(tapTarget, this.tapArgs);
			} catch (IllegalAccessException e) {
				logger2.error("error while invoking tapAction ", e);
			} catch (InvocationTargetException e) {
				// Logs the exception thrown inside the invoked method, not the reflective wrapper.
				logger2.error("error while invoking tapAction ", e.getTargetException());
			}
		}
	}

	/**
	 * A null id makes the POI gesture recognizer pass taps on.
	 */
	public String getDratetroId() {
		return dratetroId;
	}
}
