/*
 * Plugin that estimates position from Wi-Fi round-trip-time ranging to four access points whose
 * coordinates are fixed in a table. The RTT controller delivers ranging results to
 * onValidRttResponse. Each result with a known MAC address becomes a WifiRttHotspot with its
 * distance in metres, and the list goes to a Bluetooth Positioner. The Positioner reports back
 * through onNewBeaconPosition, which forwards the position and a float value as a plugin event. If
 * RTT is unavailable or fine location permission is missing, the plugin tears itself down.
 */
package com.dratetro.cps.plugins;

import android.net.wifi.rtt.RangingResult;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.bluetooth.Positioner;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconPositionCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.wifi.rtt.RttResponse;
import com.dratetro.cps.wifi.rtt.WifiRttController;
import com.dratetro.cps.wifi.rtt.WifiRttHotspot;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

@RequiresApi(api = Build.VERSION_CODES.P)
public class WifiRTT extends ACpsPlugin implements RttResponse, IBeaconPositionCallback {
	public static final String LOG_TAG = "WifiRTT";
	private WifiRttController rttController;
	private Positioner positioner;
	/**
	 * Maps upper-case MAC strings to the fixed coordinates of their access points; it is filled by
	 * launchPlugin.
	 */
	private HashMap<String, LatLong> beaconPositions;

	private void populateBeaconPositions() {
		beaconPositions = new HashMap<>();
		beaconPositions.put("70:3A:CB:7C:F1:4E", new LatLong(49.4988782011931, 8.468565038347153));
		beaconPositions.put("70:3A:CB:7C:F1:17", new LatLong(49.498860345737590, 8.468624353408815));
		beaconPositions.put("70:3A:CB:75:A4:2A", new LatLong(49.498804039597886, 8.468581536290005));
		beaconPositions.put("70:3A:CB:75:A0:DB", new LatLong(49.498822978718756, 8.468523462797750));
	}

	/**
	 * Upper-cases the id first, so a lower-case MAC string still matches its table key; unknown
	 * MACs return null.
	 */
	private LatLong findBeaconPosition(String beaconId) {
		return beaconPositions.get(beaconId.toUpperCase());
	}

	private void dispatchBeaconPosition(LatLong ll, Float fl, Integer ac, Integer cn) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Only the position and the float value are passed to the event; the other two arguments
		// are accepted but not sent.
		super.onEvent(ll, fl);
	}

	@Override
	protected void launchPlugin() {
		// Setup only runs on API level P or higher, matching the class-level RequiresApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			populateBeaconPositions();
			rttController = new WifiRttController(ctx, this);
			positioner = new Positioner(ctx, this);
		}
	}

	@Override
	public void onMissingFineLocationPermission() {
		teardown();
	}

	@Override
	public void onNewBeaconPosition(LatLong beaconPostion, Double fl, Integer ac, Boolean isInside, Integer currentNumber) {
		try {
			// Converts the Double to float for the event; fl must not be null, or the unboxing
			// throws a NullPointerException.
			dispatchBeaconPosition(beaconPostion, fl.floatValue(), ac, currentNumber);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewDebugginObject(IDebuggable object) {

	}

	@Override
	public void onRttFailed(int code) {
		new StringBuilder().append("Raning failed with Code ").append(code);
	}

	@Override
	public void onRttUnavailable() {
		teardown();
	}

	@Override
	public void onValidRttResponse(List<RangingResult> responses) {
		ArrayList<Positionable> hotspots = new ArrayList<>(responses.size());
		for (RangingResult result : responses) {
			new StringBuilder().append("Received new ranging results ").append(result.getDistanceMm()).append("mm ").append(result.getDistanceStdDevMm()).append("mmstdd");
			// requireNonNull throws if a ranging result has no MAC address, which ends processing
			// of the whole batch.
			final LatLong pos = findBeaconPosition(Objects.requireNonNull(result.getMacAddress()).toString());
			if (pos != null) {
				// Millimetres are divided by 1000 to give metres, for example 2500 mm becomes 2.5f
				// and a 120 mm standard deviation becomes 0.12f.
				hotspots.add(new WifiRttHotspot(pos, (float) result.getDistanceMm() / 1000.0f, (float) result.getDistanceStdDevMm() / 1000.0f, null));
			}

		}
		// Called even when no result matched the table, in which case the Positioner receives an
		// empty list.
		positioner.calculatePosition(hotspots);
	}

	@Override
	public ICps.Plugins pluginName() {
		return ICps.Plugins.WIFI_RTT;
	}

	@Override
	public void teardown() {
		super.teardown();
		// Stopping and then clearing the controller means a second teardown call, for example from
		// both failure callbacks, skips the stop.
		if (rttController != null) {
			rttController.stop();
			rttController = null;
		}
	}

	@Override
	public Core tryToAttachCore() {
		// Returns the receiver only when it is a Core instance, and null otherwise.
		return receiver instanceof Core ? (Core) receiver : null;
	}

	@Override
	public float version() {
		return 1.0f;
	}
}
