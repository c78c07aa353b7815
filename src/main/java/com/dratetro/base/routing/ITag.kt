/*
 * A named point of interest with a position, used as a landmark label.
 */
package com.dratetro.base.routing

interface ITag {
    val displayname: String
    val latitude: Double
    val longitude: Double
}
