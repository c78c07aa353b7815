/*
 * Holds two edge ids that are passed together as one value.
 */
package com.dratetro.base.routing

data class EdgeArguments(
    val edge1_id: Int,
    val edge2_id: Int,
)
