/*
 * Runs queued downloads once a non-roaming network is available. The companion enqueues one-time
 * requests whose input data carries either a tag ID or an offset and a location, and doWork picks
 * the matching download from those keys. Each download runs its provider observable on the io
 * scheduler and blocks the worker thread until it ends, so the Result is known before doWork
 * returns. An IllegalArgumentException ends the work as failed, while any other caught Throwable
 * asks WorkManager to retry later.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.GuidesListProvider
import com.dratetro.base.data.Location
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class DownloadScheduleWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    // Guides
    private fun downloadGuide(tagID: String): ListenableWorker.Result {
        return try {
            Observable.create(GuideContentProvider.GuideDownloader(context, tagID))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnComplete {
                        logGuideLoaded(tagID)
                    }.blockingSubscribe()

            ListenableWorker.Result.success()
        } catch (ia: IllegalArgumentException) {
            Timber.w(ia, "Failed to load Guide for Tag '%s', giving up.", tagID)
            ListenableWorker.Result.failure()
        } catch (e: Throwable) {
            Timber.i(e, "Failed to load Guide for Tag '%s', retrying later.", tagID)
            ListenableWorker.Result.retry()
        }

    }

    private fun logGuideLoaded(tagID: String) {
        Timber.v("Successfully loaded Guide for Tag '%s'.", tagID)
    }


    // Guide list
    private fun downloadGuidesList(loc: DoubleArray): ListenableWorker.Result {
        return try {
            // The offset comes from the request's input data and defaults to 0; only the first two
            // values of the location array are read.
            Observable.create(GuidesListProvider.GuidesBackendProvider(
                    context,
                    offset = inputData.getInt("offset", 0),
                    location = Location(
                            loc[0],
                            loc[1],
                            0
                            )
                    )
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnComplete {
                        logGuidesListLoaded()
                    }
                    .blockingSubscribe()
            ListenableWorker.Result.success()
        } catch (ia: IllegalArgumentException) {
            Timber.w(ia, "Failed to load list of Guide, giving up.")
            ListenableWorker.Result.failure()
        } catch (e: Throwable) {
            Timber.e("Failed to load list of Guides, retrying later.")
            ListenableWorker.Result.retry()
        }
    }

    private fun logGuidesListLoaded() {
        Timber.v("Successfully loaded list of Guides.")
    }

    override fun doWork(): ListenableWorker.Result {
        Timber.v("Network connection available, executing scheduled downloads (%s).", inputData)

        // The tag ID is checked first, so input carrying both keys downloads only the guide.
        return if (inputData.hasKeyWithValueOfType("tagID", String::class.java)) {

            // The type check above means a String value is present, so the non-null assertion
            // holds.
            downloadGuide(inputData.getString("tagID")!!)

        } else if (inputData.hasKeyWithValueOfType("location", Array<Double>::class.java)) {

            downloadGuidesList(inputData.getDoubleArray("location")!!)

        } else {
            Timber.e("Invalid schedule configuration, either provide '%s' or '%s' and '%s'.", "tagID", "offset", "location")
            // A request with neither key fails outright instead of retrying.
            ListenableWorker.Result.failure()
        }
    }

    companion object {
        /**
         * Every request shares this builder, so both kinds wait for a connected network that is
         * not roaming.
         */
        private fun newRequestBuilder(): OneTimeWorkRequest.Builder =
                OneTimeWorkRequest.Builder(DownloadScheduleWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_ROAMING).build())

        fun enqueue(context: Context, tagID: String) {
            Timber.v("Scheduling Guide download for %s when network connection is available.", tagID)

            // This is a plain enqueue rather than unique work, so each call adds a separate
            // request and two calls for the same tag run two downloads.
            newRequestBuilder().setInputData(workDataOf("tagID" to tagID)).build().let {
                WorkManager.getInstance(context).enqueue(it)
            }
        }

        fun enqueue(context: Context, offset: Int, location: DoubleArray) {
            Timber.v("Scheduling Guides list download for %s when network connection is available.", location)

            // The offset and the location array travel in the request's input data and are read
            // back in doWork and downloadGuidesList.
            newRequestBuilder().setInputData(workDataOf("offset" to offset, "location" to location)).build().let {
                WorkManager.getInstance(context).enqueue(it)
            }
        }
    }
}
