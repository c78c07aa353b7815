// Stand-in for the forked VTM library (org.oscim.layers.marker.ItemizedLayer): only its item
// gesture listener type is used here (the fork adds onItemHover); the project's clustered layers
// take the place of the layer itself.
package org.oscim.layers.marker;

public final class ItemizedLayer {
    private ItemizedLayer() {
    }

    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, T item);

        boolean onItemLongPress(int index, T item);

        boolean onItemHover(int index, T item);
    }
}
