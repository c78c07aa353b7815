/*
 * Receives Navigator events: segment changes, rerouting start, rerouted legs and routing failures.
 */
package com.dratetro.routing

import com.dratetro.base.routing.IRouteNode

interface NavigationObserver {
	fun onActiveSegmentChange(newValue:Pair<Int, Int>)
	fun onRerouting()
	fun onRouteUpdate(route:Map<Int,List<IRouteNode>>, isMultiRoute:Boolean = false)
	fun onRoutingError(e:Throwable? = null)
}
