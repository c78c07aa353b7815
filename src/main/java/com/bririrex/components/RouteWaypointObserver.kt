/*
 * Relays one routing stream to the React side through the event bridge. Each event goes out under
 * its own key, with its payload converted to a map, or null when there is none. Completion emits a
 * user-waypoint event carrying the index given at construction; errors and the subscription are
 * ignored.
 */
package com.bririrex.components

import com.dratetro.base.data.Event
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.bririrex.MapviewManager
import com.bririrex.util.Utils

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import net.mischneider.MSREventBridgeModule

class RouteWaypointObserver(private val manager: MapviewManager, private val index: Int) : Observer<Event> {
    override fun onComplete() {
        val map: WritableMap = WritableNativeMap()
        map.putInt("idx", index)
        MSREventBridgeModule.emitEventContextReadonly(manager.context, Event.Key.ROUTING_USER_WAYPOINT.key, map)
    }

    override fun onError(e: Throwable) {}

    override fun onNext(event: Event) {
        MSREventBridgeModule.emitEventContextReadonly(
            manager.context, event.key.key, if (event.payload != null) Utils.toMap(
                event.payload
            ) else null
        )
    }

    override fun onSubscribe(d: Disposable) {}

}
