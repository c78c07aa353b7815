/*
 * An empty class with no fields or methods of its own.
 */
package com.dratetro.cps.interfaces;

public class IPluginSettings {
}
