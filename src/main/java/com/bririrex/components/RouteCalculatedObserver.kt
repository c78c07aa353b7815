/*
 * Reacts to route-calculated events: it hands RouteEngine's current route to the map manager,
 * draws it, then forwards the event payload to the React side as a route-updated event. Other
 * event keys are ignored.
 */
package com.bririrex.components

import com.dratetro.app.android.dratetro.core.RouteEngine
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.base.data.Event
import com.bririrex.MapviewManager
import com.bririrex.util.Utils

import net.mischneider.MSREventBridgeModule

class RouteCalculatedObserver(private val manager: MapviewManager) : SimpleObserver<Event>() {
    override fun onNext(event: Event) {
        if (event.key.key == Event.Key.ROUTE_CALCULATED.key) {
            manager.setRoute(RouteEngine.route) //set route to MapviewManager
           manager.drawRouteOnMap()
            MSREventBridgeModule.emitEventContextReadonly(manager.context, Event.Key.ROUTE_UPDATED.key, Utils.toMap(event.payload))
        }
    }
}
