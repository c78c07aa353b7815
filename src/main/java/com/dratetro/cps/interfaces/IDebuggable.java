/*
 * Wraps a debugging object together with its class and a map-position category from DEBUG_TYPE.
 */
package com.dratetro.cps.interfaces;

public interface IDebuggable {
    enum DEBUG_TYPE{
            BLE_IBEACON_MAPPOSITION,
            WIFI_MAPPOSITION,
            TELO_RECEIVER_MAPPOSITION;}

    Class getType();

    DEBUG_TYPE getDebuggingType();

    Object getDebuggingObject();
}
