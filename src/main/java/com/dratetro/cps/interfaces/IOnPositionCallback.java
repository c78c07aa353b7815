/*
 * Listens for updates to position, bearing, relative height and floor, and for debugging objects.
 * PositionType tags each position with the source that produced it. It converts to the
 * UserPosition.Type of the same name so positions can be handed on in that form.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.base.data.UserPosition;
import com.dratetro.cps.helper.LatLong;

public interface IOnPositionCallback {
    enum PositionType {
        IS_GPS_LOCATION,
        IS_ULTRASONIC_LOCATION,
        IS_WIFI_RTT_LOCATION,
        IS_INDOOR_LOCATION,
        IS_STEP_DETECTED_LOCATION,
        IS_FORCED_POSITION;

        /**
         * Each of the six constants has its own case, so for now the default branch yielding
         * UNKNOWN runs only for a constant added later without a case.
         */
        public UserPosition.Type toType() {
            UserPosition.Type userPosType;
            switch (this) {
                case IS_GPS_LOCATION:
                    userPosType = UserPosition.Type.IS_GPS_LOCATION;
                    break;
                case IS_ULTRASONIC_LOCATION:
                    userPosType = UserPosition.Type.IS_ULTRASONIC_LOCATION;
                    break;
                case IS_WIFI_RTT_LOCATION:
                    userPosType = UserPosition.Type.IS_WIFI_RTT_LOCATION;
                    break;
                case IS_INDOOR_LOCATION:
                    userPosType = UserPosition.Type.IS_INDOOR_LOCATION;
                    break;
                case IS_STEP_DETECTED_LOCATION:
                    userPosType = UserPosition.Type.IS_STEP_DETECTED_LOCATION;
                    break;
                case IS_FORCED_POSITION:
                    userPosType = UserPosition.Type.IS_FORCED_POSITION;
                    break;
                default:
                    userPosType = UserPosition.Type.UNKNOWN;
                    break;
            }
            return userPosType;
        }
    }

    /**
     * Inaccuracy and radius arrive as separate values, and the type names the source, for example
     * IS_FORCED_POSITION after a forced position.
     */
    void positionChanged(LatLong newPosition, double newInaccuracy, double radius, PositionType type);

    void bearingChanged(double newBearing);

    void relativeHeightChanged(double newRelativeHeight);

    void onFloorChanged(int newFloor);

    void onDebuggableObject(IDebuggable debuggable);
}
