/*
 * Supplies a new, empty RangingRequest.Builder on each call, one per scan batch.
 */
package com.dratetro.cps.wifi.rtt;

import android.net.wifi.rtt.RangingRequest;

public final class RangingRequestFactory {

    public static RangingRequest.Builder createBuilder() {
        return new RangingRequest.Builder();
    }
}
