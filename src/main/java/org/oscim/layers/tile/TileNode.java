package org.oscim.layers.tile;

import org.oscim.utils.quadtree.TreeNode;

/**
 * Quadtree node holding a {@link MapTile}.
 */
public class TileNode extends TreeNode<TileNode, MapTile> {

}
