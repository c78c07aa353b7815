/*
 * Callback interface that signals a layer that its entities have changed.
 */
package org.oscim.layers.vector.local;

public interface IVectorLayerEvents {
    void setEntitiesDidUpdate();
}
