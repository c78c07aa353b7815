/*
 * Runs in-process lambdas later through WorkManager. Each lambda is kept in a shared in-memory map
 * under a fresh UUID. The enqueued request carries that UUID as its tag and in its input data,
 * along with a repeating flag. The worker looks the lambda up by that id, runs it and maps its
 * Result to WorkManager output. Because the map lives only in process memory, work that runs after
 * the process is recreated finds no entry and cancels itself.
 */
package com.dratetro.concurrent

import android.app.Application
import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import timber.log.Timber

open class Schkeduler(context: Application) {

    val context = context

    /**
     * Each call gets a new key, so the same block stored twice runs as two independent tasks.
     */
    private fun storeTask(block: () -> Result<Any>): String {

        val uuid = UUID.randomUUID().toString()

        pendingTasks[uuid] = block
        return uuid
    }

    /**
     * Both request kinds are tagged with the id, so this stops one-time and periodic work alike.
     */
    fun cancel(uuid: String) {
        pendingTasks.remove(uuid)
        WorkManager.getInstance(context).cancelAllWorkByTag(uuid)
    }


    open fun repeat(interval: Duration, delay: Duration? = null, block: () -> Result<Any>): String {

        var interval = interval
        // A period below WorkManager's minimum is raised to that minimum rather than rejected.
        if (interval.inWholeMilliseconds < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {

            Timber.w("Requested scheduling too often (%s), using %s instead", interval, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS.toDuration(DurationUnit.MILLISECONDS))
            interval = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS.toDuration(DurationUnit.MILLISECONDS)
        }

        // This only warns, and the block is still stored under a new id.
        if (block in pendingTasks.values) {
            Timber.w("Task already contained, scheduling it anyways (%s)", block)
        }

        // The first run waits a full interval plus the extra delay, so a one-hour interval with a
        // ten-minute delay first runs after 70 minutes, truncated to whole seconds.
        val startDelay = interval + (delay ?: Duration.ZERO)

        // Repeating work runs only on an unmetered network, while one-time work has no constraint.
        val networkType = NetworkType.UNMETERED

        val task = storeTask(block)

        // The unique name is the fresh id, so the replace policy only applies if that same name is
        // enqueued again.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            task,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            PeriodicWorkRequest.Builder(AndroidWorker::class.java, interval.inWholeMilliseconds, TimeUnit.MILLISECONDS)
                .addTag(task)
                .setInitialDelay(startDelay.inWholeSeconds, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
                .setInputData(Data.Builder().putString("task", task).putBoolean("repeating", true).build()).build()
        )

        return task
    }

    fun schedule(delay: Duration, block: () -> Result<Any>) {

        Timber.d("Schedule a task in %s", delay)

        val task = storeTask(block)

        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequest.Builder(AndroidWorker::class.java)
                .addTag(task)
                .setInitialDelay(delay.inWholeSeconds, TimeUnit.SECONDS)
                .setInputData(Data.Builder().putString("task", task).putBoolean("repeating", false).build()).build()
        )

    }

    companion object {

        /**
         * This map is shared by every instance and read from worker threads, hence the concurrent
         * map.
         */
        private val pendingTasks = ConcurrentHashMap<String, () -> Result<Any>>()
    }

    class AndroidWorker(internal val context: Context, params: WorkerParameters) : Worker(context, params) {

        override fun doWork(): Result {

            val task = inputData.getString("task")

            // One-time tasks are taken out of the registry, repeating ones stay
            val fn = if (inputData.getBoolean("repeating", false)) {
                pendingTasks[task]
            } else {
                pendingTasks.remove(task)
            }

            val result: Result

            if (task != null && fn != null) {

                Timber.tag(Schkeduler::class.java.simpleName).v("Executing scheduled function: %s (%s)", fn, task)

                // A thrown exception is captured here and leaves taskResult null, which sets it
                // apart from a returned failure.
                val outcome = runCatching { fn() }
                val taskResult = outcome.getOrNull()

                result = when {

                    taskResult != null && taskResult.isSuccess -> Result.success(Data.Builder().putString("result", taskResult.getOrNull()?.toString()).build())
                    taskResult != null && taskResult.isFailure -> Result.failure(Data.Builder().putString("reason", taskResult.exceptionOrNull()?.toString()).build())
                    // Only thrown exceptions are retried: runs with counts 0 to 2 retry, and the
                    // fourth run, with count 3, fails with the count recorded. The block is put
                    // back because a one-time run removed it above.
                    runAttemptCount < 3 -> {

                        pendingTasks[task] = fn
                        Result.retry()
                    }
                    else -> Result.failure(Data.Builder().putString("reason", outcome.exceptionOrNull()?.toString()).putInt("count", runAttemptCount).build())
                }

            } else {

                Timber.tag(Schkeduler::class.java.simpleName).e("No more tasks (for this worker), stopping it")

                // Cancelling its own id stops a periodic request from firing again with nothing to
                // run.
                WorkManager.getInstance(context).cancelWorkById(id)
                result = Result.success(Data.Builder().putString("reason", "No task").build())
            }

            Timber.tag(Schkeduler::class.java.simpleName).d("Executed scheduled function (%s): %s", task, result)
            return result
        }

    }

}
