package com.dratetro.app.android.dratetro.core.routing;

import java.util.LinkedList;

/**
 * Mutable holder for the edge list and the start and target nodes that Dijkstra reads in its
 * constructor.
 */
public class Graph {
  /**
   * Null until setGraph is called; Dijkstra copies it with new ArrayList, which throws on null.
   */
  private LinkedList<Edge> edges;
  private Node start = null;
  private Node target = null;
  public LinkedList<Edge> getEdges() {
    return edges;
  }
  public Node getStart() {
	    return start;
  }
  public Node getTarget() {
	    return target;
  }
  public void setGraph(final LinkedList<Edge> edges) {
    this.edges = edges;
  }
  public void setStart(final Node start) {
    this.start = start;
  }
  public void setTarget(final Node target) {
    this.target = target;
  }
}
