/*
 * Listens for bridge events and calls the listener with the module's current guide ID whenever the
 * event name resolves to Event.Key.GUIDE_CHANGED; callback-style events are ignored.
 */
package com.reactlibrary

import com.dratetro.base.data.Event
import com.facebook.react.bridge.ReadableMap
import net.mischneider.MSREventBridgeEventReceiver
import net.mischneider.MSREventBridgeReceiverCallback

class GuideChangeReceiver(private val listener: (Long) -> Unit, private val module: DratetroCoreModule) : MSREventBridgeEventReceiver {

    override fun onEvent(name: String?, info: ReadableMap?) {
        if (name != null && Event.Key.get(name) == Event.Key.GUIDE_CHANGED) {
            // The !! throws if the module has no guide ID at that moment, so the listener never
            // receives null.
            listener(module.getGuideID()!!)
        }
    }

    override fun onEventCallback(name: String?, info: ReadableMap?, callback: MSREventBridgeReceiverCallback?) {}

}
