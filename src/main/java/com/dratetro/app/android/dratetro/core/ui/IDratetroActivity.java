/*
 * Declares the events an activity implementation must handle: position, bearing and relative
 * height updates, tag customisation and NFC or pin tag scans, UI actions, floor and guide changes,
 * debugging objects, authentication and account activation, and navigation control. It also
 * inherits the QR decode callback and OnTagResolved, so one implementation receives all of these
 * kinds of event.
 */
package com.dratetro.app.android.dratetro.core.ui;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.OnTagResolved;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.base.data.ConTag;
import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;

/**
 * Implementers also need onQrDecoded(String) from QRDecodedCallback and whatever OnTagResolved
 * declares.
 */
public interface IDratetroActivity extends QRDecodedCallback, OnTagResolved {

    /* Position Change events */
    void onPositionChanged(LatLong position, double height, Cps.UpdateSpeed speed,
                           double distance, IOnPositionCallback.PositionType type);

    void bearingChanged(double heading);

    void relativeHeightChanged(double relativeHeight);

    /* Customisation related events */
    void applyCustomisation(Tag tag);

    void onScannedNFCTag(ConTag data);
    /**
     * Parameterless form marked deprecated; the overload above passes the scanned ConTag.
     */
    @Deprecated
    void onScannedNFCTag();

    void atPinTagScanned(Uri data);
    void atUnknownTagScanned();

    /* Ui Invokation events */
    void selectItem(int id);
    void atMarkLocation();
    void atSetDestination();

    /* Floor change events */
    void onFloorChanged(int newFloor);
    void onGuideChange(@NonNull Tag page);
    void clearTagsFromPreferences();
    boolean getStartedWithPinTag();
    void tryTriggerFloorUpdateEvent();

    /* Debugging events */
    void onDebuggableObject(IDebuggable object);

    @Deprecated
    void onTagScanned(boolean success);

    void forceNewPosition(LatLong forcePosition, int floor);

    void atAuthenticationFailed();
    void onAccountActivation();
    void onAccountActivated(boolean success);
    void stopNavigation();
    boolean isNavigationActive();
}
