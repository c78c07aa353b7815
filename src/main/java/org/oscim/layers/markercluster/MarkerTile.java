/*
 * A map tile that records the markers it added to the clustered layer, so that clearing the tile
 * removes exactly those markers again. addMarkerOnTile adds a marker to both the tile list and the
 * layer, unless the layer reports that the region already contains it inside this tile's box.
 * getParent looks up the parent tile in a given list and builds a new, unlisted MarkerTile when
 * the parent is not found.
 */
package org.oscim.layers.markercluster;

import com.google.j2objc.annotations.Weak;

import java.util.ArrayList;

import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkerTile<T extends ClusteredMarkerItem> extends MapTile {
	public static final Logger log = LoggerFactory.getLogger(MarkerTile.class);

	final public ArrayList<T> markersOnTile = new ArrayList<T>(36);
	@Weak
	final ClusteredMarkerLayer<T> layer;

	public MarkerTile(ClusteredMarkerLayer<T> markerLayer, TileNode node, int tileX, int tileY,
	                  byte zoomLevel) {
		super(node, tileX, tileY, zoomLevel);
		this.layer = markerLayer;
	}

	public boolean addMarkerOnTile(T ci, ArrayList<MarkerTile<T>> tiles) {
		// A marker the layer already covers in this box is neither added nor recorded, and false
		// is returned.
		if (layer.regionContains(ci, this.getBox())) {
			return false;
		} else {
			markersOnTile.add(ci);
			layer.addItem(ci, false);
		}
		return true;
	}

	@Override
	public void clear() {
		for (T m : markersOnTile) {
			// Removal goes through the layer first, and only then is the local list emptied.
			layer.removeItem(m, false);
		}
		markersOnTile.clear();
	}

	public MarkerTile<T> getParent(ArrayList<MarkerTile<T>> tiles) {
		// The root has no parent. A parent found in the list is matched through MapTile equality.
		if (this.node.isRoot()) return null;
		MapTile parent = this.node.getParent();
		if (parent != null) {
			int index = tiles.indexOf(parent);
			if (index > -1) {
				return tiles.get(index);
			} else {
				return new MarkerTile<>(layer, parent.node, parent.tileX, parent.tileY,
						parent.zoomLevel);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Tile {tileX=" + tileX + ", tileY=" + tileY + ", zoomLevel=" + zoomLevel + "}";
	}
}
