package com.dratetro.locationsharing.persistence

import com.dratetro.locationsharing.model.Properties
import com.dratetro.locationsharing.model.worker.Job
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Can serialize and deserialize a bunch of jobs
 */
internal sealed class JobsSerializer {

    companion object {

        /**
         * Lenient parsing and ignored unknown keys let stored job lists with extra or missing
         * fields still load; encodeDefaults writes default values so they survive a round trip.
         */
        private val json = Json {
            isLenient = true
            encodeDefaults = true
            ignoreUnknownKeys = true
            allowSpecialFloatingPointValues = true
        }

        /**
         * Deserializes a string to jobs
         *
         * @param jobs The jobs as string
         * @return A list of jobs
         */
        fun deserialize(jobs: String?): List<Properties>? {
            // A null input gives null rather than an empty list, so callers can tell nothing read
            // from no jobs.
            return if (jobs == null)
                null
            else
                json.decodeFromString(
                    ListSerializer(Properties.serializer()),
                    jobs
                )
        }

        /**
         * Serializes jobs to a string
         *
         * @param jobs The job objects
         * @return Jobs serialized to a [String]
         */
        fun serialize(jobs: Set<Job>): String {
            val serializableJobs: MutableList<Properties> = mutableListOf()

            jobs.forEach { job ->
                val serializableJob = job.toProperties()
                // Jobs whose toProperties() returns null are left out of the stored list.
                if (serializableJob != null) {
                    serializableJobs += serializableJob
                }
            }

            return json.encodeToString(
                ListSerializer(Properties.serializer()),
                serializableJobs
            )
        }

    }

}
