/*
 * Marker whose tap goes to a listener instead of the base class's reflective tap method, and which
 * can glide to a new position. The image string becomes the marker uid and the custom id becomes
 * its dratetro id. Only a marker built with a layer gets a move animator, which moves the point
 * and repopulates that layer on each frame.
 */
package com.bririrex.components;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AccelerateDecelerateInterpolator;

import org.oscim.core.GeoPoint;

public class TouchableVTMMarker extends VTMMarker {
	private final String imagary;
	/**
	 * Created only when a layer is passed to the constructor.
	 */
	private ValueAnimator moveAnimator = null;
	private TouchListener touchListener;

	public TouchableVTMMarker(String imagary, String title, String description, GeoPoint geoPoint, int floor, TouchListener touchListener, String customId) {
		// Public constructors differ only in layer, showWhileNavigating and cluster priority;
		// favorite is always false.
		this(null, imagary, title, description, geoPoint, false, false, floor, touchListener, customId, 0);
	}

	public TouchableVTMMarker(String imagary, String title, String description, GeoPoint geoPoint, int floor, TouchListener touchListener, String customId, boolean showWhileNavigating) {
		this(null, imagary, title, description, geoPoint, false, showWhileNavigating, floor, touchListener, customId, 0);
	}

	public TouchableVTMMarker(TransientPoiLayer layer, String imagary, String title, String description, GeoPoint geoPoint, int floor, TouchListener touchListener, String customId, boolean showWhileNavigating, int clusterPriority) {
		this(layer, imagary, title, description, geoPoint, false, showWhileNavigating, floor, touchListener, customId, clusterPriority);
	}

	public void setTouchCallback(TouchListener callback){
		this.touchListener = callback;
	}

	public boolean isPOIImage;
	public boolean drawRound, drawRoundedCorners;
	public Integer targetIconSize = null;

	private TouchableVTMMarker(TransientPoiLayer layer, String imagary, String title, String description, GeoPoint point, boolean favorite, boolean showWhileNavigating, int floor, TouchListener touchListener, String dratetroId, int clusterPriority) {
		// The image string is passed as the uid argument of the base constructor.
		super(imagary, title, description, point, favorite, showWhileNavigating, floor, dratetroId, clusterPriority);
		this.imagary = imagary;
		this.touchListener = touchListener;

		if (layer != null) {
			moveAnimator = ValueAnimator.ofPropertyValuesHolder();
			// Each move takes 2000 ms, easing in and out.
			moveAnimator.setDuration(2000);
			moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Values come back as Float objects and are read through their string form. A
					// missing value keeps the current coordinate.
					double latitude = animation.getAnimatedValue("lat") != null ?
									Double.valueOf(String.valueOf(animation.getAnimatedValue("lat")))
									: getPoint().getLatitude();
					double longitude = animation.getAnimatedValue("lon") != null ?
									Double.valueOf(String.valueOf(animation.getAnimatedValue("lon")))
									: getPoint().getLongitude();
					GeoPoint newGeoPoint = new GeoPoint(latitude, longitude);
					setPoint(newGeoPoint);
					layer.repopulate();
				}
			});
		}
	}

	public void animateMarker(GeoPoint destination) {

		// Animates from the current point to the destination, with both coordinates narrowed to
		// float.
		PropertyValuesHolder pvhLat = PropertyValuesHolder.ofFloat("lat", (float) this.getPoint().getLatitude(), (float) destination.getLatitude());
		PropertyValuesHolder pvhLon = PropertyValuesHolder.ofFloat("lon", (float) this.getPoint().getLongitude(), (float) destination.getLongitude());
		moveAnimator.setValues(pvhLat, pvhLon);

		TouchableVTMMarker marker = this;

		// start the animation on the main thread
		Handler handler = new Handler(Looper.getMainLooper());
		// ValueAnimator.start must run on a Looper thread, so the start is posted to the main
		// looper and callers may use any thread.
		handler.post(() -> marker.startMoveAnimation());
	}

	private void startMoveAnimation() {
		moveAnimator.start();
	}

	public String getImagary() {
		return this.imagary;
	}

	@FunctionalInterface
	public interface TouchListener {
		void onTouch(VTMMarker marker);
	}

	@Override
	public void onTap() {
		// Bypasses the base onTap, so its hidden and fade checks and any reflective tap method do
		// not apply here.
		touchListener.onTouch(this);
	}
}
