/*
 * Declares an empty final class with no fields or methods.
 */
package com.dratetro.cps.wifi.rtt;

public final class RttMarkerEta {}
