package com.dratetro.locationsharing.persistence

import android.content.Context
import com.dratetro.locationsharing.model.Properties
import com.dratetro.locationsharing.model.worker.Job

/**
 * Persistence is used to save and load the jobs.
 *
 */
class Persistence {

    private val prefsName = "CNGT_LLS"
    private val jobsKey = "CNGT_LOCATIONSHARING_STORED_JOBS"

    private var context: Context? = null

    /**
     * Loads stored jobs form the [SharedPreferences] and returns them as a [List] of [Properties]
     *
     * @return The loaded [Properties] in a list
     */
    fun load(): List<Properties>? {
        // Returns null when no context has been set; a missing key falls back to "[]", which loads
        // as an empty list.
        return JobsSerializer.deserialize(context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)?.getString(jobsKey, "[]"))
    }

    /**
     * Serializes a [Set] of [Job] and writes it into the [SharedPreferences]
     *
     * @param jobs The set of [Job] to be stored
     */
    fun save(jobs: Set<Job>) {
        val saved = JobsSerializer.serialize(jobs)
        // Here apply is Kotlin's scope function on the editor, not Editor.apply(); commit() writes
        // synchronously. Without a context nothing is written.
        context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)?.edit()?.apply {
            putString(jobsKey, saved)
            commit()
        }
    }

    /**
     * Sets the [Context] using which this class will access the shared preferences
     *
     * @param context The context
     */
    fun setContext(context: Context): Persistence {
        this.context = context
        // Returning this lets the context be set inline when the instance is created.
        return this
    }

}
