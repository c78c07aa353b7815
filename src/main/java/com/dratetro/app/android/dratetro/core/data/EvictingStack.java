package com.dratetro.app.android.dratetro.core.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingDeque;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * A non-blocking stack which automatically evicts the oldest element when a new element is pushed
 * onto a full stack. It always contains the last <em>at most</em> "maxSize" elements.
 */
public final class EvictingStack<T> extends ForwardingDeque<T> {

  private final Deque<T> deque;
  private final int maxSize;

  private EvictingStack(int maxSize) {
    Preconditions.checkArgument(maxSize >= 0, "maxSize (%s) must >= 0", maxSize);
    this.deque = new ArrayDeque<T>(maxSize);
    this.maxSize = maxSize;
  }

  public static <T> EvictingStack<T> create(int maxSize) {
    return new EvictingStack<T>(maxSize);
  }

  @Override
  public boolean add(T element) {
    // Checking first keeps a rejected null from evicting an element.
    Preconditions.checkNotNull(element); // check before removing

    // With maxSize 0 every element is dropped, yet add still returns true.
    if (this.maxSize > 0) {
      // The newest element sits at the head, so the tail holds the oldest and is evicted first.
      if (this.size() == this.maxSize) {
        this.deque.removeLast();
      }
      this.deque.addFirst(element);
    }
    return true;
  }

  @Override
  public boolean offer(T t) {
    // Routed through add so that offer gets the same eviction.
    return add(t);
  }

  @Override
  public void push(T t) {
    add(t);
  }

  @Override
  public void addFirst(T t) {
    add(t);
  }

  @Override
  public boolean offerFirst(T t) {
    return add(t);
  }

  @Override
  public boolean addAll(Collection<? extends T> collection) {
    // Each element goes through add, so the stack evicts as it fills.
    return standardAddAll(collection);
  }

  @Override
  protected Deque<T> delegate() {
    return this.deque;
  }
}
