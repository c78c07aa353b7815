/*
 * Returns the n-th element counted from the end, starting at 1, so listOf(a, b, c).last(2) is b.
 */
package com.dratetro.app.android.dratetro.base.simplification

import java.util.NoSuchElementException

fun <T> List<T>.last(n: Int): T {
    if (this.isEmpty()) {
        throw NoSuchElementException("List is empty.")
    }
    if (n < 1 || n > this.size) {
        throw IndexOutOfBoundsException("Index '-$n' out of bounds for length $size")
    }
    return this[size - n]

}
