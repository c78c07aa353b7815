/*
 * Receives a confidence value that is boxed, so it may be null.
 */
package com.dratetro.cps.interfaces;

public interface IWifiHandler {
    void receiveResults(Double confidence);
}
