/*
 * Holds the API client's connection settings, while the companion keeps process-wide mutable
 * timing and thread limits and one shared job set.
 */
package com.dratetro.locationsharing.config

import com.dratetro.locationsharing.model.worker.Job

data class ClientConfiguration(
    val apiUri: String,
    val apiKey: String,
    val apiVersion: Int,
    val apiUserToken: String?,
    val sharedSecret: String,
    val userToken: String
) {

    companion object {
        var reShareLocationDelay = 20f

        var jobWorkerClock = 20f

        var androidMaximumParallelListener = 3
        var androidExecutorPoolHardLimit = 100

        var jobs: MutableSet<Job> = JobSet()
    }

    /**
     * Job set in which adding a job replaces an existing equal one.
     */
    private class JobSet(private val delegate: MutableSet<Job> = LinkedHashSet()) : MutableSet<Job> by delegate {
        override fun add(element: Job): Boolean {
            // Removing first lets the new instance replace an equal old one at the end of the
            // insertion order, so add always returns true.
            delegate.remove(element)
            return delegate.add(element)
        }

        override fun addAll(elements: Collection<Job>): Boolean {
            // After the removal, addAll returns true whenever elements is not empty.
            delegate.removeAll(elements.toSet())
            return delegate.addAll(elements)
        }
    }
}
