/*
 * Maps keys to mutable value lists. Map behaviour is delegated, but size counts every value in
 * every list and contains searches all lists.
 */
package com.dratetro.kotlin

class Multimap<K, V>(private val delegate: MutableMap<K, MutableList<V>> = mutableMapOf()) : MutableMap<K, MutableList<V>> by delegate {
    // Total number of values over all keys
    override val size: Int get() = delegate.values.sumBy { it.size }

    fun add(key: K, value: V): Boolean {
        if (get(key) == null) put(key, mutableListOf())
        return this[key]?.add(value) ?: true
    }

    operator fun contains(value: V) = delegate.values.any { it.contains(value) }
}
