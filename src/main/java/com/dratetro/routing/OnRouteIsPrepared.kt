package com.dratetro.routing

import com.dratetro.base.data.Coordinates
import com.dratetro.base.data.Waypoint
import com.dratetro.base.routing.IRouteNode

/**
 * A common Callback for a simple route. For Multiroutes see [OnMultiRouteIsPrepared]
 * Returns a list of waypoints and their corresponding route
 */
interface OnRouteIsPrepared {
	fun onHideLocation()

	fun onPreparingRoute()
	fun onRouteFailed(e:Throwable?)

	fun onRouteIsPrepared(waypoints:List<Waypoint>?, route:List<IRouteNode>?)

	/**
	 * Overload for one leg of a multi-destination route; the index identifies that leg.
	 */
	fun onRouteIsPrepared(waypoints:List<Waypoint>?, route:List<IRouteNode>?, multiDestinationRouteIndex:Int)

	/**
	 * The position may be null, while floor and setMarker are always passed.
	 */
	fun onShowLocation(position:Coordinates?, floor:Int, setMarker:Boolean)

	fun showLoadingInformation()

	interface OnMultiRouteIsPrepared {
		fun onIntermediateIsPrepared(multiDestinationRouteIndex: Int, subRoute:List<IRouteNode>?)
		fun onMultiRouteFailed(e:Throwable?)
		fun onMultiRouteIsPrepared(multiRoute:List<List<IRouteNode>?>)
	}
}
