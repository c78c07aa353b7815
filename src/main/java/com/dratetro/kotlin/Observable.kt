/*
 * Holds a value and calls every registered observer with the old and new value on each assignment,
 * even an unchanged one, and only this module may assign it.
 */
package com.dratetro.kotlin

import kotlin.properties.Delegates

open class Observable<T>(initialValue: T) {
    final var value: T by Delegates.observable(initialValue) { _, old, new -> observers.forEach { it.invoke(old, new) } }
        internal set

    fun addObserver(observer: (T, T) -> Unit) = observers.add(observer)

    fun removeObserver(observer: (T, T) -> Unit) = observers.remove(observer)

    protected val observers: MutableSet<(T, T) -> Unit> = mutableSetOf()

    override fun toString() = "ObservableProperty(value=$value;${observers.size} observers)"
}
