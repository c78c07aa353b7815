/*
 * Empty final class that declares no fields, constructors or methods.
 */
package com.dratetro.cps.plugins;

public final class PluginLoaderHolder {

}
