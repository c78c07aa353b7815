package com.dratetro.app.android.dratetro.core.routing;

import android.util.SparseIntArray;

import com.dratetro.cps.helper.LatLong;

/**
 * Class representing a transit element on current floor
 */
public class TransitElement implements Comparable<TransitElement> {
    /**
     * relation number of transit element
     */
    private int relationNo;

    /**
     * index of array is floor number
     * key is on which node transit element is
     * value is node id
     */
    private SparseIntArray nodesAndFloors;

    /**
     * coordinate from transit element
     */
    private LatLong latLong;

    /**
     * nodesAndFloors maps floor number to the node id of this element on that floor.
     */
    public TransitElement(int relationNo) {
        this.relationNo = relationNo;
        this.nodesAndFloors = new SparseIntArray();
    }

    /**
     * Adds transition.
     *
     * @param floor  floor number
     * @param nodeId id of the corresponding nodeId
     */
    public void addTransition(int floor, int nodeId) {
        // A second node on the same floor replaces the first, so each floor holds at most one
        // node.
        nodesAndFloors.append(floor, nodeId);
    }

    /**
     * Adds transition.
     *
     * @param floor  floor number
     * @param nodeId id of the corresponding nodeId
     */
    public void addTransition(int floor, int nodeId, LatLong latLong) {
        nodesAndFloors.append(floor, nodeId);
        // Only the coordinate from the last call is kept.
        this.latLong = latLong;
    }

    /**
     * Gets Relation Number.
     *
     * @return relation number of transit element
     */
    public int getRelationNo() {
        return relationNo;
    }

    /**
     * Sets Relation Number.
     *
     * @param relationNo relation number of transit element
     */
    public void setRelationNo(int relationNo) {
        this.relationNo = relationNo;
    }

    /**
     * checks if floor is in TransitElement
     *
     * @param floor  floor number
     * @return whether the floor is contained
     */
    public boolean containsFloor(int floor) {
        return nodesAndFloors.indexOfKey(floor) >= 0;
    }

    /**
     * gets node id of one floor
     *
     * @param index  floor number
     * @return node id of the corresponding floor
     */
    public Integer getNodeId(int index) {
        // The argument is a floor key, not a position; a missing floor returns 0.
        return nodesAndFloors.get(index);
    }

    /**
     * gets the floor number of given transition element
     *
     * @param index  index
     * @return floor number on given index
     */
    public Integer getFloor(int index) {
        // The argument is a position from 0 to size()-1 in ascending floor order, so
        // getNodeId(getFloor(i)) gives the node at position i.
        return nodesAndFloors.keyAt(index);
    }

    /**
     * Gets lat and long.
     *
     * @return a latlong representing a transition to another level
     */
    public LatLong getLatLong() {
        return latLong;
    }


    /**
     * Gets size of transition element
     *
     * @return size of element
     */
    public int size() {
        return nodesAndFloors.size();
    }

    /**
     * Gets NodesAndFloors
     *
     * @return nodesAndFloors
     */
    public SparseIntArray getNodesAndFloors() {
        return nodesAndFloors;
    }

    /**
     * Orders elements by descending floor count. For example, sizes 3, 1 and 2 sort as 3, 2, 1,
     * and elements of equal size compare as 0.
     */
    @Override
    /**
     * change compare function to sort big transition elements in front
     */
    public int compareTo(TransitElement otherRelation) {
        if(this.size() > otherRelation.size()){
            return -1;
        }
        else if(this.size() < otherRelation.size()){
            return 1;
        }
        else {
            return 0;
        }
    }
}
