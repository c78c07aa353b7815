/*
 * Pairs a nullable ID with two mutable flags and prints as the ID alone.
 */
package com.dratetro.base.persistence

data class Node(val id: Int?, var hasDirection: Boolean, var alteredWeight: Boolean = false) {
    constructor(id: Int?, alteredWeight: Boolean) : this(id, true, alteredWeight)

    override fun toString() = id.toString()
}
