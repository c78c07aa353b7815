/*
 * Fans one backend subscription out to every emitter stored under the same parameter key in a
 * shared multimap. subscribe adds each incoming emitter to its group, and the first one subscribes
 * the backend with this object acting as its emitter. Each emitter call is then forwarded to the
 * whole group. Complete and error calls hold the multimap's lock and clear the group, so a later
 * subscriber starts a fresh backend call.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.Context
import com.google.common.collect.Multimap
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable

abstract class SemaphoreObservedBackendProvider<P : Any, T>(context: Context) :
    ObservedBackendProvider<T>(context), ObservableEmitter<T> {

    abstract val semaphores: Multimap<P, ObservableEmitter<T>>

    abstract val parameter: P

    private fun allMatch(function: (ObservableEmitter<T>) -> Boolean): Boolean =
        semaphores[parameter].all(function)

    private fun forEachSemaphore(consumer: (ObservableEmitter<T>) -> Unit) =
        semaphores[parameter].forEach(consumer)

    /**
     * Reports disposed only when every emitter in the group is; an empty group counts as disposed
     * because all over no elements is true.
     */
    override fun isDisposed(): Boolean = allMatch { it.isDisposed }

    override fun onComplete(): Unit = synchronized(semaphores) {
        forEachSemaphore { it.onComplete() }
        semaphores.removeAll(parameter)
    }

    override fun onError(error: Throwable): Unit = synchronized(semaphores) {
        forEachSemaphore { it.onError(error) }
        semaphores.removeAll(parameter)
    }

    override fun onNext(value: T & Any) {
        forEachSemaphore { value?.let { safeValue -> it.onNext(safeValue) } }
    }

    override fun serialize(): ObservableEmitter<T> = TODO("Not supported yet")

    override fun setCancellable(c: Cancellable?) = forEachSemaphore { it.setCancellable(c) }

    override fun setDisposable(d: Disposable?) = forEachSemaphore { it.setDisposable(d) }

    // Only the first emitter for a parameter starts the backend subscription; later ones share its events.
    override fun subscribe(emitter: ObservableEmitter<T>) {
        val first = synchronized(semaphores) {
            // isEmpty is read before add, so the flag is true only for the emitter that opens the
            // group.
            semaphores[parameter].let { group -> group.isEmpty().also { group.add(emitter) } }
        }
        if(first) try {
            super.subscribe(this)
        } catch (e: Exception) {
            tryOnError(e)
        }
    }

    override fun tryOnError(t: Throwable): Boolean = synchronized(semaphores) {
        // map runs tryOnError on every emitter before all is checked, so one false result does not
        // skip the rest.
        semaphores[parameter].map { it.tryOnError(t) }.all { it }.also { semaphores.removeAll(parameter) }
    }
}
