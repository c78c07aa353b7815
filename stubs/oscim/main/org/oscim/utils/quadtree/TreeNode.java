// Stand-in for the forked VTM library (org.oscim.utils.quadtree.TreeNode): a quad-tree node with
// four children and an item; the root is its own parent. getParent returns the parent's item
// (the fork's MarkerTile reads it).
package org.oscim.utils.quadtree;

public class TreeNode<T extends TreeNode<T, E>, E> {
    public int id;
    public T parent;
    public T child00;
    public T child01;
    public T child10;
    public T child11;
    public E item;
    public int refs;

    public boolean isRoot() {
        return this == parent;
    }

    public E getParent() {
        return parent == null ? null : parent.item;
    }

    public E getChild(int i) {
        T c = i == 0 ? child00 : i == 1 ? child01 : i == 2 ? child10 : child11;
        return c == null ? null : c.item;
    }
}
