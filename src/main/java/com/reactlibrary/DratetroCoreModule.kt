/*
 * Emits an Event through the bridge module under its key's string, with the payload converted by
 * Utils.toMap.
 */
package com.reactlibrary

import com.dratetro.base.data.Event
import net.mischneider.MSREventBridgeModule

fun MSREventBridgeModule.emitModuleEvent(event: Event) {
    emitEvent(event.key.key, Utils.toMap(event.payload))
}
