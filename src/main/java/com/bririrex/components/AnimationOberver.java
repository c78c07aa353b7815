/*
 * Forwards map rotation to the map view manager. The constructor registers with the map's
 * animator, each animator update passes its bearing on, and clean() unregisters.
 */
package com.bririrex.components;

import com.bririrex.MapviewManager;

import java.lang.ref.WeakReference;

import org.oscim.core.MapPosition;
import org.oscim.event.IAnimationObserver;

public class AnimationOberver implements IAnimationObserver {

    /**
     * Held weakly, so this observer does not keep the manager reachable.
     */
    private final WeakReference<MapviewManager> mapviewRef;

    public AnimationOberver(MapviewManager mapviewManager) {
        mapviewRef = new WeakReference<>(mapviewManager);
        mapviewRef.get().mapView.map().animator().registerObserver(this);
    }

    public void clean() {
        mapviewRef.get().mapView.map().animator().unregisterObserver(this);
    }

    @Override
    public void update(MapPosition mapPosition) {
        mapviewRef.get().onBearingChanged(mapPosition.getBearing());
    }
}
