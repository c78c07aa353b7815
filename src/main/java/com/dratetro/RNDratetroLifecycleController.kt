/*
 * Turns core positioning and tag callbacks into events for the React Native side. Callbacks that
 * carry data wrap it in an Event keyed by an Event.Key and emit it through MSREventBridgeModule.
 * Each emit is routed through runWhenStarted: it runs at once if the controller held by
 * DratetroManager has started, and is otherwise queued in that controller's delayedCallbacks. The
 * single instance comes from the companion's SingletonHolder, which takes an Activity.
 */
package com.dratetro

import android.app.Activity
import android.net.Uri

import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.data.Tag
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.Event
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.reactlibrary.Utils

import net.mischneider.MSREventBridgeModule

import timber.log.Timber

class RNDratetroLifecycleController private constructor(activity: Activity) :
    ADratetroLifecycleController(activity) {
    /**
     * The constructor is private, so instances come only from this holder, which receives the
     * constructor reference and an Activity.
     */
    companion object : SingletonHolder<RNDratetroLifecycleController, Activity>(
        ::RNDratetroLifecycleController
    )

    /**
     * Emits the event once the lifecycle controller has started, queueing it until then.
     */
    private fun eventAfterStarted(event: Event) {
        runWhenStarted {
            Timber.i("Sending %s event", event)
            // The emit uses this instance's activity, and the event's key string names the JS
            // event.
            MSREventBridgeModule.emitEventContextReadonly(activity, event.key.key, Utils.toMap(event.payload))
        }
    }

    private fun runWhenStarted(block: () -> Unit) {
        // Checks the controller held by DratetroManager, not necessarily this instance, so queued
        // blocks land in that controller's delayedCallbacks.
        DratetroManager.getInstance().lifecycleController.apply {
            // When already started, the block runs synchronously on the calling thread, so the
            // event is emitted before the callback returns.
            if (isStarted) block()
            else delayedCallbacks.add(block)
        }
    }

    override fun applyCustomisation(tag: Tag?) {
        TODO("not implemented")
    }

    override fun atAuthenticationFailed() {
        Timber.w("Authentication failed")
        // An authentication failure reaches JS as a bare ERROR event with no payload.
        eventAfterStarted(Event(Event.Key.ERROR))
    }

    override fun atMarkLocation() {
        TODO("not implemented")
    }

    override fun atSetDestination() {
        TODO("not implemented")
    }

    override fun onTagScanned(isLongLoading: Boolean) {}

    override fun bearingChanged(bearing: Double) {
        // The payload carries the bearing under "bearing" as the Double received.
        eventAfterStarted(Event(Event.Key.USER_ROTATION_UPDATED, mapOf("bearing" to bearing)))
    }

    override fun clearTagsFromPreferences() {
        TODO("not implemented")
    }

    override fun forceNewPosition(pos: LatLong?, newFloor: Int) {
        // With a null position, nothing happens: the position is not forced and no floor event is
        // sent.
        if (pos != null) {
            // A new LatLong is built from the incoming coordinates before it is passed, together
            // with the requested floor, to the manager's Cps.
            DratetroManager.getInstance().cps.forcePosition(LatLong(pos.latitude, pos.longitude), false, newFloor)
            // This sends MAP_FLOOR_CHANGE, a different key from the USER_FLOOR_CHANGED sent by
            // onFloorChanged.
            eventAfterStarted(
                Event(
                    Event.Key.MAP_FLOOR_CHANGE, mapOf(
                        "floor" to newFloor
                    )
                )
            )
        }
    }

    override fun isNavigationActive(): Boolean {
        TODO("not implemented")
    }

    override fun onAccountActivated(success: Boolean) {
        TODO("not implemented")
    }

    override fun onAccountActivation() {
        TODO("not implemented")
    }

    override fun onDebuggableObject(`in`: IDebuggable?) {}

    override fun onFloorChanged(floor: Int) {
        // The manager's current floor is updated before the event is emitted or queued. The !!
        // throws a NullPointerException if dratetroManager is null.
        dratetroManager!!.currentFloor = floor
        eventAfterStarted(Event(Event.Key.USER_FLOOR_CHANGED, mapOf("floor" to floor)))
    }

    override fun onGuideChange(tag: Tag) {
        // Only the tag's tagID goes into the payload, not the whole Tag.
        eventAfterStarted(Event(Event.Key.GUIDE_CHANGED, mapOf("tag" to tag.tagID)))
    }

    override fun onPositionChanged(
        position: LatLong?,
        bearing: Double,
        updateSpeed: Cps.UpdateSpeed?,
        inaccuracy: Double,
        positionType: IOnPositionCallback.PositionType?
    ) {
    }

    override fun onScannedNFCTag() {}

    override fun onScannedNFCTag(tag: ConTag?) {}

    override fun onTagResolved(tag: ConTag?) {
        Timber.d("Core resolved Tag '%s'.", tag)
        // containsAll needs both INVALID and SHARE. A tag typed only INVALID, or one with null
        // types (where == true yields false), falls through to TAG_PROCESSED.
        if (tag != null && tag.types?.containsAll(
                listOf(
                    ConTag.Type.INVALID,
                    ConTag.Type.SHARE
                )
            ) == true
        ) {
            eventAfterStarted(Event(Event.Key.LOCATION_SHARE_FAILED, tag))

        } else if (tag != null) {
            // In both branches the whole ConTag is the payload. A null tag sends no event and is
            // only logged as an error.
            eventAfterStarted(Event(Event.Key.TAG_PROCESSED, tag))
        } else Timber.e("Resolved empty Tag, suppressing event")
    }

    override fun atPinTagScanned(pin: Uri?) {}

    override fun atUnknownTagScanned() {}

    override fun relativeHeightChanged(relativeHeight: Double) {}

    override fun selectItem(position: Int) {
        TODO("not implemented")
    }

    override fun stopNavigation() {
        TODO("not implemented")
    }

    override fun tryTriggerFloorUpdateEvent() {}
}
