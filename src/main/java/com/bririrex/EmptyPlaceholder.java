/*
 * Declares an empty final class with no members.
 */
package com.bririrex;

public final class EmptyPlaceholder {
}
