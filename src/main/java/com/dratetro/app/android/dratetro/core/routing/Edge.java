/*
 * Directed, weighted connection from source to destination, which Dijkstra matches only in that
 * direction; toString prints both node ids separated by a space.
 */
package com.dratetro.app.android.dratetro.core.routing;

public class Edge {
  private final Node source;
  private final Node destination;
  private final double weight;

  public Edge(Node source, Node destination, double weight) {
    this.source = source;
    this.destination = destination;
    this.weight = weight;
  }

  public Node getDestination() {
    return destination;
  }

  public Node getSource() {
    return source;
  }
  public double getWeight() {
    return weight;
  }

  @Override
  public String toString() {
      return source + " " + destination;
  }

}
