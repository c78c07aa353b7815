/*
 * A WorkManager worker that executes every ready job in ClientConfiguration.jobs on each call. It
 * always returns retry, so WorkManager runs it again after a backoff. runJob and removeJob only
 * edit that shared list.
 */
package com.dratetro.locationsharing.worker

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.model.worker.Job

class ShareWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        ClientConfiguration.jobs.forEach {
            if (it.ready()) {
                it.execute()
            }
        }

        return Result.retry()
    }

    fun runJob(job: Job) {
        ClientConfiguration.jobs.add(job)
    }

    fun removeJob(job: Job) {
        ClientConfiguration.jobs.remove(job)
    }
}
