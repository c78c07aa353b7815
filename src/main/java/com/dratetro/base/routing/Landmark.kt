/*
 * Classifies one route node against a nearby point of interest, keeping the result as a bitmask of
 * the companion flags in type. evaluate records the node context and sets a position flag such as
 * AT, PASS or BEFORE, plus a LEFT or RIGHT side; finalize, called afterwards, may add a turn
 * direction for transition nodes and then drops the node references. Angles are azimuths reduced
 * modulo 360 and compared against fixed degree bands.
 */
package com.dratetro.base.routing

import com.dratetro.base.util.LatLongUtils
import com.dratetro.base.util.LatLongUtils.Companion.azimuth
import com.dratetro.base.util.LatLongUtils.Companion.distance
import com.dratetro.base.util.LatLongUtils.Companion.mod

class Landmark(type: Int) {
    var type = type
        private set
    var landmark: String? = null
        private set
    var poi: ITag? = null
        private set
    private var routeNode: IRouteNode? = null
    private var nextNode: IRouteNode? = null
    private var prevNode: IRouteNode? = null
    /**
     * Bitmask of BEFORE or PASS plus RIGHT, LEFT or CONTINUE, filled only by computeDirection and
     * kept apart from type.
     */
    private var direction = 0

    private fun hasTransition(): Boolean {
        // True only after evaluate has set landmark and when the node has a transition type.
        return landmark != null && routeNode?.transitionType != null
    }

    private fun computeDirection(routeNode: IRouteNode, nextRouteNode: IRouteNode) {
        var hill = 0.0
        val prevAngle = if (hasType(CONTINUE)) routeNode.angle else 0.0
        var angle = 0.0
        // Without a POI on the next node, hill stays 0, which yields BEFORE and CONTINUE.
        if (nextRouteNode.landmark != null && nextRouteNode.landmark?.poi != null) {
            hill = azimuth(
                nextRouteNode.latitude,
                nextRouteNode.longitude,
                routeNode.latitude,
                routeNode.longitude
            )
            angle = azimuth(
                nextRouteNode.landmark!!.poi!!.latitude,
                nextRouteNode.landmark!!.poi!!.longitude,
                nextRouteNode.latitude,
                nextRouteNode.longitude
            )
            hill = mod(mod(hill, 360) - mod(angle, 360) + prevAngle, 360)
        }

        // Example: hill 270 gives BEFORE and RIGHT; hill 180 gives PASS and CONTINUE, since 180
        // falls between the two side bands. Bits are only ORed in, never cleared.
        if (hill > 250 || hill < 110) {
            direction = direction or BEFORE
        } else {
            direction = direction or PASS
        }

        direction = if (hill < 350 && hill > 190) {
            direction or RIGHT
        } else if (hill > 10 && hill < 170) {
            direction or LEFT
        } else {
            direction or CONTINUE
        }
    }

    private fun classifyType(angle: Double, distance: Double, lastSegmentLength: Double) {
        // With a 10 m last segment, segmentDistance is 9: a POI 2 m away is AT, one 6 m away at
        // angle 180 is PASS, and one 9.5 m away at angle 10 is BEFORE, because the third test
        // reduces to distance < lastSegmentLength. A POI that passes none of the tests leaves type
        // at NONE.
        val segmentDistance = lastSegmentLength * MINIMUM_DISTANCE_TO_BE_AT_LOCATION
        if (distance <= segmentDistance && distance <= MINIMUM_ABSOLUTE_DISTANCE_TO_BE_AT_LOCATION) {
            type = type or AT
        } else if (distance < segmentDistance && angle < 250 && angle > 100) {
            type = type or PASS
        } else if (MINIMUM_DISTANCE_TO_BE_AT_LOCATION * distance < segmentDistance) {
            if (angle > 330.0 || angle < 30.0) {
                type = type or BEFORE
            } else if (angle > 260.0 && angle < 280.0 || angle > 80.0 && angle < 100.0) {
                type = type or AT
            } else {
                type = type or PASS
            }
        }

        // direction
        if (!hasType(NONE)) {
            // Side bands leave 10 degrees either side of 0 and 180 without a side flag.
            if (angle < 350 && angle > 190) {
                type = type or RIGHT
            } else if (angle > 10 && angle < 170) {
                type = type or LEFT
            }
        } else if (distance < 3.0) {
            // Reached only with type still 0. routeNode is set by evaluate before this runs, and
            // type is replaced rather than ORed.
            routeNode?.let { type = if (it.angle > 10 && it.angle < 170) BEFORE else CONTINUE }
        }
    }

    /**
     * Must run before finalize, and the next node's landmark must be attached before this node is
     * finalized, since computeDirection reads it. Returns this for chaining.
     */
    fun evaluate(
        routeNode: IRouteNode,
        prevNode: IRouteNode?,
        nextNode: IRouteNode?,
        poi: ITag
    ): Landmark {
        this.poi = poi
        this.routeNode = routeNode
        this.prevNode = prevNode
        this.nextNode = nextNode
        this.landmark = poi.displayname
        val landmarkAngle = azimuth(poi.latitude, poi.longitude, routeNode.latitude, routeNode.longitude)
        var lastSegmentLength = 0.0
        var lastSegmentAngle = 0.0
        if (prevNode != null) {
            lastSegmentAngle = azimuth(routeNode.latitude, routeNode.longitude, prevNode.latitude, prevNode.longitude)
            lastSegmentLength =
                distance(routeNode.longitude, routeNode.latitude, prevNode.longitude, prevNode.latitude)
        } else {
            // A node without a predecessor is marked START and skips classification.
            type = type or START
        }
        val distance = LatLongUtils.distance(routeNode.longitude, routeNode.latitude, poi.longitude, poi.latitude)
        // evaluation of type
        if (!hasType(START) && !hasType(DESTINATION) && !hasType(ERROR)) {
            val angle = mod(lastSegmentAngle, 360)
            val angle1 = mod(landmarkAngle, 360)
            // The relative angle is the last segment's bearing minus the POI's bearing, reduced to
            // 0..360.
            classifyType(mod(angle - angle1, 360), distance, lastSegmentLength)
        }
        return this
    }

    fun finalize() {
        // computes the direction of an landmark
        if (!hasType(START) && !hasType(DESTINATION) && !hasType(ERROR) && (hasTransition())) {
            if (routeNode != null && nextNode != null) {
                computeDirection(routeNode!!, nextNode!!)
            }
        }
        // clean up
        routeNode = null
        nextNode = null
        prevNode = null
    }

    fun hasType(type: Int): Boolean {
        // NONE is 0, so it cannot be tested with AND; it matches only an empty mask.
        return if ((this.type == 0) && (type == NONE)) {
            true
        } else (type and this.type) != 0
    }

    companion object {
        const val START = 1
        const val DESTINATION = 2
        const val PASS = 4
        const val BEFORE = 8
        const val AT = 16
        const val LEFT = 32
        const val RIGHT = 64
        const val CONTINUE = 128
        const val ERROR = 256
        const val NONE = 0

        // max distance to POI
        const val MINIMUM_ABSOLUTE_DISTANCE_TO_BE_AT_LOCATION = 3.0

        // min part of complete segment to be close enough to possible
        // destination
        const val MINIMUM_DISTANCE_TO_BE_AT_LOCATION = 0.9

        const val MINIMUM_DISTANCE_FOR_DIRECTION_ONLY = 3.0
        const val STEPS = "steps"
        const val HILL = "hill"
        const val ELEVATOR = "elevator"
        const val ESCALATOR = "escalator"
        const val GONDOLA = "gondola"
        /**
         * Builds a DESTINATION landmark with no display name, so hasTransition stays false for it.
         */
        fun finish(poi: ITag?): Landmark {
            val landmark = Landmark(DESTINATION)
            landmark.poi = poi
            return landmark
        }
    }
}
