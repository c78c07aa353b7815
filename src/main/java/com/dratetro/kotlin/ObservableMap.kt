/*
 * Reports each change to the inherited observers as old and new key-value pairs, where null means
 * absent. The inherited value is not set by these methods.
 */
package com.dratetro.kotlin

import java.util.LinkedHashMap

class ObservableMap<K, V> private constructor(private val delegate: MutableMap<K, V>) : Observable<Pair<K, V?>?>(null), MutableMap<K, V> by delegate {
    constructor() : this(LinkedHashMap())

    override fun clear() {
        // The snapshot lets observers be told of each removed entry after the map is already
        // empty.
        val entries = delegate.toMap()
        delegate.clear()
        for (entry in entries) {
            observers.forEach { it.invoke(Pair(entry.key, entry.value), Pair(entry.key, null)) }
        }
    }

    override fun put(key: K, value: V): V? {
        val old = delegate.put(key, value)
        // Observers run after the map has been updated, so they see the new state.
        observers.forEach { it.invoke(Pair(key, old), Pair(key, value)) }
        return old
    }

    override fun putAll(from: Map<out K, V>) {
        for (entry in from.entries) put(entry.key, entry.value)
    }

    override fun remove(key: K): V? {
        // Observers are notified even when the key was absent, with null as the old value.
        return delegate.remove(key).also {
            observers.forEach { obs -> obs.invoke(Pair(key, it), Pair(key, null)) }
        }
    }

    override fun toString(): String {
        return delegate.toString()
    }
}
