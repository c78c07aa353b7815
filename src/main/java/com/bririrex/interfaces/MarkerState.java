/*
 * Marker states DRAWN, LABEL and NONE, declared without fields or behavior.
 */
package com.bririrex.interfaces;

public enum MarkerState {
    DRAWN,
    LABEL,
    NONE
}
