/*
 * Computes a shortest route from the graph's start node to its target node over directed, weighted
 * edges. The constructor copies the edges and both endpoints. run() then repeatedly settles the
 * unsettled node with the smallest known distance, relaxes its outgoing edges and records
 * predecessors, and getPath() walks those predecessors back from the target. run must come before
 * getPath, and each run resets all working state, so the same object can be run again.
 */
package com.dratetro.app.android.dratetro.core.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Dijkstra-Algorithm
 */
public class Dijkstra {
    private final ArrayList<Edge> edges;
    private Set<Node> settled;
    private Set<Node> unsettled;
    private Map<Node, Node> predecessors;
    private Map<Node, Double> distances;
    private Node target = null;
    //插入起点和终点
    private Node start = null;
    /**
     * Copies the edge list, so later changes to the Graph's list do not affect this instance;
     * start and target are read only once, here.
     */
    public Dijkstra(final Graph graph) {
	edges = new ArrayList<Edge>(graph.getEdges());
	start = graph.getStart();
	target = graph.getTarget();
    }

    /**
     * 松弛相邻点
     */
    private void relaxNeighbors(final Node node) {
	final ArrayList<Node> adjacentNodes = unsettledNeighbors(node);
	for (final Node temp : adjacentNodes) {
	    //距离最小，获取前置结点
	    if (distanceTo(temp) > distanceTo(node) + edgeWeight(node, temp)) {
		distances.put(temp, distanceTo(node) + edgeWeight(node, temp));
		predecessors.put(temp, node);
		unsettled.add(temp);
	    }
	}
    }
    /**
     * Get result
     */
    public LinkedList<Node> getPath() {

	final LinkedList<Node> path = new LinkedList<Node>();
	//从终点开始回溯
	Node step = target;
	// Null when the target got no predecessor, either because it is unreachable or because it
	// equals start. Example: with T←B←S the loop collects B and S, reverses them and appends T,
	// giving [S, B, T].
	if (predecessors.get(step) == null) {
	    //不可达到达终点
	    return null;
	}
	//计算前置点（保存）
	while (predecessors.get(step) != null) {
	    step = predecessors.get(step);
	    path.add(step);
	}
	//反转前置点
	Collections.reverse(path);
	if (path.size() > 0) {
	    path.add(target);//添加终点
	}
	return path;
    }
    public void run() {
	settled = new HashSet<Node>();
	unsettled = new HashSet<Node>();
	distances = new HashMap<Node, Double>();
	predecessors = new HashMap<Node, Node>();
	distances.put(start, 0.0);//第一次修改对于起点
	unsettled.add(start);
	while (unsettled.size() > 0) {
	    final Node node = closestNode(unsettled);
	    settled.add(node);
	    unsettled.remove(node);
	    relaxNeighbors(node);
	    // Stops once the target is settled; other nodes may still remain unsettled.
	    if(node.equals(target))break;//找到最短后跳出
	}
    }
    /**
     * 图权重
     */
    private double edgeWeight(final Node source, final Node target) {
	//通过边获取边权重
	for (final Edge edge : edges) {
	    if (edge.getSource().equals(source)
		    && edge.getDestination().equals(target)) {
		return edge.getWeight();
	    }
	}
	return 0x7fffffff;
    }
    /**
     * 最近节点
     */
    private Node closestNode(final Set<Node> set) {
	Node minimum = null;
	//获取最小距离，并返回该点
	for (final Node node : set) {
	    if (minimum == null) {
		minimum = node;
	    } else {
		if (distanceTo(node) < distanceTo(minimum)) {
		    minimum = node;
		}
	    }
	}
	return minimum;
    }

    private ArrayList<Node> unsettledNeighbors(final Node node) {
	final ArrayList<Node> neighbors = new ArrayList<Node>();
	//获取当前节点的顶点遍历所有连接边，并将相邻顶点加入list
	for (final Edge edge : edges) {
	    if (edge.getSource().equals(node)
		    && !settled.contains(edge.getDestination())) {
		neighbors.add(edge.getDestination());
	    }
	}
	return neighbors;
    }
    /**
     * 根据点获得权重
     */
    private double distanceTo(final Node node) {
	final Double d = distances.get(node);
	if (d == null) {
	    return Double.MAX_VALUE;
	} else {
	    return d;
	}
    }

}
