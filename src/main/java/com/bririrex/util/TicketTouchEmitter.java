/*
 * Forwards a ticket tap to the React Native side as the TICKET_TAPPED event, carrying a map with
 * the ticket's uid.
 */
package com.bririrex.util;

import com.dratetro.base.data.Event;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import net.mischneider.MSREventBridgeModule;

public class TicketTouchEmitter {

    private final ReactApplicationContext reactContext;

    public TicketTouchEmitter(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void onTap(String ticketUid) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("uid", ticketUid);
        // The event goes to the context's current activity at the time of the tap, not to one
        // captured at construction.
        MSREventBridgeModule.emitEventContextReadonly(
                reactContext.getCurrentActivity(),
                Event.Key.TICKET_TAPPED.getKey(),
                map
        );
    }
}
