/*
 * Finds Wi-Fi RTT responders and ranges to them. When the device has the RTT feature, construction
 * registers a receiver for RTT state changes and this object for scan-result broadcasts. While RTT
 * is available, a Timer requests a scan every 200 ms. Each scan-result broadcast collects the
 * 802.11mc responders into one request, checks the fine location permission and starts ranging,
 * with this object as the executor for the result callback. Successful results reach the
 * RttResponse listener; stop cancels the timer and removes both receivers.
 */
package com.dratetro.cps.wifi.rtt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;

@RequiresApi(api = Build.VERSION_CODES.P)
public class WifiRttController extends BroadcastReceiver implements Executor {

    private final WifiRttManager rttManager;
    private final WifiManager wifiManager;
    private final RttResponse responseListener;
    private Context context;
    /**
     * Cleared only by stop; read once when the receivers are registered.
     */
    private boolean enabled = true;
    /**
     * Set once both receivers are registered and cleared by stop, which lets stop unregister them
     * only once.
     */
    private BroadcastReceiver stateReceiver;
    private Timer scanTimer;

    @SuppressLint("WrongConstant")
	public WifiRttController(Context _context, RttResponse responseListener) {
        this.context = _context;
        this.responseListener = responseListener;
        this.wifiManager = (WifiManager) _context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.rttManager = (WifiRttManager) _context.getApplicationContext().getSystemService(Context.WIFI_RTT_RANGING_SERVICE);

        // Without the RTT feature nothing is registered and no timer starts, so stop later has
        // nothing to unregister.
        if(isRttSupported()) {
            registerRttReceivers();
        } else {
            responseListener.onRttUnavailable();
        }
    }

    private boolean isRttSupported(){
       // Reports only the hardware feature; whether RTT can be used right now is asked of
       // rttManager.isAvailable().
       return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT) ;
    }

    /**
     * Every state-change broadcast that finds RTT available restarts the scan timer firing every
     * 200 ms.
     */
    private void registerRttReceivers() {
        IntentFilter stateChange = new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (rttManager.isAvailable()){
                    if (scanTimer != null) scanTimer.cancel();
                    Timer timer = new Timer();
                    scanTimer = timer;
                    timer.scheduleAtFixedRate(new java.util.TimerTask() {
                        public void run() {
                            wifiManager.startScan();
                        }
                    }, 150, 200);
                } else {
                    // When RTT is unavailable the listener is told, and a timer that is already
                    // running is left as it is.
                    responseListener.onRttUnavailable();
                }
            }
        };
        this.context.registerReceiver(receiver, stateChange);
        stateReceiver = receiver;

        // Each scan the timer requests leads here to onReceive and a ranging attempt.
        this.context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Starts scanning now when RTT is already available, instead of waiting for a state-change
        // broadcast.
        if (rttManager.isAvailable() && enabled) {
            Timer timer = new Timer();
            scanTimer = timer;
            timer.scheduleAtFixedRate(new java.util.TimerTask() {
                public void run() {
                    wifiManager.startScan();
                }
            }, 150, 200);
        }
    }

    private void performRanging(RangingRequest.Builder requestBuilder){
        // The permission is checked on every attempt; without it the listener is told and nothing
        // is ranged.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            responseListener.onMissingFineLocationPermission();
        } else {
            rttManager.startRanging(requestBuilder.build(), this, new RangingResultCallback() {
                @Override
                public void onRangingFailure(int code) {
                    responseListener.onRttFailed(code);
                }

                @Override
                public void onRangingResults(@NonNull List<RangingResult> results) {
                    // An empty result list produces no call. A list with no STATUS_SUCCESS entries
                    // produces a call with an empty list.
                    if (results.size() > 0) {
                        List<RangingResult> validResults = new ArrayList<RangingResult>(results.size());
                        for(RangingResult result: results){
                            if(result.getStatus() == RangingResult.STATUS_SUCCESS){
                                validResults.add(result);
                            }
                        }
                        responseListener.onValidRttResponse(validResults);
                    }
                }
            });
        }
    }

    @Override
    public void execute(@NonNull Runnable command) {
        // Each callback from the ranging service runs on its own new thread, so listener methods
        // run off the calling thread and may overlap.
        new Thread(command).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            RangingRequest.Builder requestBuilder = RangingRequestFactory.createBuilder();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            boolean canCreateRequest = false;
            for (ScanResult scanResult : scanResults) {
                // Only access points that answer 802.11mc ranging are added; a scan with none of
                // them skips ranging.
                if (scanResult.is80211mcResponder()) {
                    requestBuilder.addAccessPoint(scanResult);
                    canCreateRequest = true;
                }
            }
            if (canCreateRequest) {
                performRanging(requestBuilder);
            }
        }
    }

    public void stop() {
        enabled = false;
        if (scanTimer != null) scanTimer.cancel();
        // Nulling stateReceiver makes a second stop skip the unregister calls, which throw for
        // receivers that are no longer registered.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            context.unregisterReceiver(this);
            stateReceiver = null;
        }
    }
}
