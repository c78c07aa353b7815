/*
 * Bridges the base lifecycle controller to a hosting activity. Each overridden callback casts the
 * superclass's activity to IDratetroActivity and passes the call on unchanged, and
 * isNavigationActive also returns the activity's answer. The controller registers itself for
 * application-wide activity lifecycle events when it is built. On a guide change it also builds a
 * Guide from the tag and pushes it to Dratetro, after the activity has been told.
 */
package com.dratetro.app.android.dratetro.core.ui

import android.app.Activity
import android.net.Uri
import com.dratetro.Dratetro
import com.dratetro.app.android.dratetro.core.TagProvider
import com.dratetro.app.android.dratetro.core.data.Tag
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.Guide
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback

/**
 * Forwards every callback to the activity passed in. That object must be both an Activity and an
 * IDratetroActivity, or construction throws ClassCastException.
 */
class DratetroLifecycleController(callback: IDratetroActivity) : ADratetroLifecycleController(callback as Activity) {

     /**
      * Registering with the application delivers lifecycle callbacks for all activities in the
      * process to this object, not only for the one passed to the constructor.
      */
     init {
        (callback as Activity).application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The cast happens at call time. If the superclass's activity is not an IDratetroActivity, the
     * call throws ClassCastException rather than being silently dropped.
     */
    override fun onTagResolved(tag: ConTag?) {
        (activity as IDratetroActivity).onTagResolved(tag)
    }

    override fun atSetDestination() {
        (activity as IDratetroActivity).atSetDestination()
    }

    override fun atMarkLocation() {
        (activity as IDratetroActivity).atMarkLocation()
    }

    override fun onPositionChanged(position: LatLong, bearing: Double, updateSpeed: Cps.UpdateSpeed,  inaccuracy: Double, positionType: IOnPositionCallback.PositionType) {
        (activity as IDratetroActivity).onPositionChanged(position, bearing, updateSpeed, inaccuracy, positionType)
    }

    override fun onFloorChanged(floor: Int) {
        (activity as IDratetroActivity).onFloorChanged(floor)
    }

    override fun atUnknownTagScanned() {
        (activity as IDratetroActivity).atUnknownTagScanned()
    }

    override fun atPinTagScanned(pin: Uri) {
        (activity as IDratetroActivity).atPinTagScanned(pin)
    }

    override fun onAccountActivated(success: Boolean) {
        (activity as IDratetroActivity).onAccountActivated(success)
    }

    override fun onTagScanned(isLongLoading: Boolean) {
        (activity as IDratetroActivity).onTagScanned(isLongLoading)
    }

    override fun selectItem(position: Int) {
        (activity as IDratetroActivity).selectItem(position)
    }

    /**
     * This is the only forward that returns a value, and the activity's result is handed back as
     * is.
     */
    override fun isNavigationActive(): Boolean {
        return (activity as IDratetroActivity).isNavigationActive()
    }

    override fun stopNavigation() {
        (activity as IDratetroActivity).stopNavigation()
    }

    override fun forceNewPosition(pos: LatLong, newFloor: Int) {
        (activity as IDratetroActivity).forceNewPosition(pos, newFloor)
    }

    override fun onAccountActivation() {
        (activity as IDratetroActivity).onAccountActivation()
    }

    override fun onDebuggableObject(iDebuggable: IDebuggable) {
        (activity as IDratetroActivity).onDebuggableObject(iDebuggable)
    }

    override fun bearingChanged(bearing: Double) {
        (activity as IDratetroActivity).bearingChanged(bearing)
    }

    override fun relativeHeightChanged(relativeHeight: Double) {
        (activity as IDratetroActivity).relativeHeightChanged(relativeHeight)
    }

    override fun applyCustomisation(tag: Tag) {
        (activity as IDratetroActivity).applyCustomisation(tag)
    }

    override fun clearTagsFromPreferences() {
        (activity as IDratetroActivity).clearTagsFromPreferences()
    }

    override fun atAuthenticationFailed() {
        (activity as IDratetroActivity).atAuthenticationFailed()
    }

    override fun tryTriggerFloorUpdateEvent() {
        (activity as IDratetroActivity).tryTriggerFloorUpdateEvent()
    }

    override fun onScannedNFCTag(tag: ConTag) {

    }

    override fun onScannedNFCTag() {
        (activity as IDratetroActivity).onScannedNFCTag()
    }

    /**
     * The activity is notified first. If its handler throws, the Guide below is never built or
     * sent to Dratetro.
     */
    override fun onGuideChange(tag: Tag) {
        (activity as IDratetroActivity).onGuideChange(tag)

        // The Guide is built from the building ID as an Int, the root of the tag's tree from
        // TagProvider, and the tag's display name and description. The !! throws
        // NullPointerException when getRootTag returns null, and by then the activity has already
        // handled the change.
        Dratetro.updateGuide(
                Guide(
                        tag.buildingID.toInt(),
                        TagProvider.getRootTag(tag.tagID)!!,
                        tag.displayName,
                        tag.description
                )
        )
    }
}
