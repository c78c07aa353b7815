/*
 * Empty final class with no members or behaviour.
 */
package com.dratetro.cps.helper;

public final class ReservedPlaceholder{
}
