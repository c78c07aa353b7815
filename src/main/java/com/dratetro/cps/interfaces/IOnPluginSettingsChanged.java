/*
 * Tells a listener, without arguments, that plugin settings have changed.
 */
package com.dratetro.cps.interfaces;

public interface IOnPluginSettingsChanged {
    void onPluginSettingsChanged();
}
