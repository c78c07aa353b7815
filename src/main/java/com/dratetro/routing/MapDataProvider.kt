/*
 * Map bounds for Navigator: a bounding box gating updates, plus indoor-bounds checks limiting
 * snapping.
 */
package com.dratetro.routing

import com.dratetro.base.data.Location
import com.dratetro.base.data.MapBoundingBox

interface MapDataProvider {

	val isInsideIndoorMapBounds:Boolean

	val isLimitedToMapBounds:Boolean

	val mapBoundingBox:MapBoundingBox

	fun isInsideIndoorMapBounds(location:Location):Boolean
}
