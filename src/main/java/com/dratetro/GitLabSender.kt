/*
 * Files ACRA crash reports as GitLab issues and falls back to e-mail when that fails. observable
 * hashes the stack trace and asks GitLabIssueProvider for issues under that hash. With none, it
 * builds a new issue body, uploading the log first when it is recent. Otherwise it passes the
 * first issue to GitLabIssueUpdater. send runs that chain to completion, toasts the outcome on the
 * main thread, and on error records the failure before handing the report to ACRA's e-mail sender.
 */
package com.dratetro

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.Utils

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.time.ExperimentalTime

import org.acra.ReportField
import org.acra.config.CoreConfiguration
import org.acra.data.CrashReportData
import org.acra.sender.EmailIntentSenderFactory
import org.acra.sender.ReportSender
import org.json.JSONObject
import org.threeten.bp.Duration
import org.threeten.bp.Instant

import timber.log.Timber

@ExperimentalTime
class GitLabSender(private val configuration: CoreConfiguration) : ReportSender {

    @VisibleForTesting
    fun observable(context: Context, errorContent: CrashReportData): Maybe<Number> {
        val stacktrace = errorContent["STACK_TRACE"].toString()
        // The MD5 of the stack trace identifies the crash. It goes to the provider lookup, the
        // attachment upload and the issue title, so identical traces share one value.
        val stackTraceHash = Utils.md5Hash(stacktrace.toByteArray())
        // Requires the application context to be a MainApplication, whose file logger tree
        // supplies the log file name.
        val filename = (context.applicationContext as MainApplication).fileLoggerTree.getFileName(0)

        // The stack trace gets its own block and the application log is left out, so the JSON
        // holds every other report field, indented by four spaces.
        val containsUnnecessary = listOf(ReportField.STACK_TRACE.name, ReportField.APPLICATION_LOG.name)
        val errorContentMapFiltered = errorContent.toMap().filter { !containsUnnecessary.contains(it.key) }
        val deviceInfo = JSONObject(errorContentMapFiltered).toString(4)

        // observeOn(io) keeps the map below, with its blocking calls, on an I/O thread.
        val observable = Maybe.create(GitLabIssueProvider(stackTraceHash))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
        return observable
            .doOnSubscribe { Timber.v("Reporting App crash") }
            .map { issues ->
                return@map if (issues.isEmpty()) {
                    val ttl: Duration = Duration.ofMinutes(10)
                    val logTime = Instant.ofEpochMilli(File(filename).lastModified())
                    val issue = if (!TimeOut.hasPassed(ttl, logTime)) {
                        //If the log is recent, add it as an attachment
                        Single.create(GitLabAttachmentCreator(File(filename), stackTraceHash)).map {
                            // The markdown returned for the uploaded log is appended under Device
                            // log, after the kotlin and json fenced blocks.
                            var raw: String = ""
                            raw += "Stacktrace:\n"
                            raw += "```kotlin\n"
                            raw += stacktrace
                            raw += "```\n\n"
                            raw += "\n"
                            raw += "Device info:\n"
                            raw += "```json\n"
                            raw += "$deviceInfo\n"
                            raw += "```\n\n"
                            raw += "Device log: ${it.markdown}"
                            GitLabIssue(raw, "Acra crash report $stackTraceHash")
                        }
                    } else {
                        var raw: String = "Stacktrace:\n"
                        raw += "```kotlin\n"
                        raw += stacktrace
                        raw += "```\n\n\n"
                        raw += "Device info:\n"
                        raw += "```json\n"
                        raw += "$deviceInfo\n"
                        raw += "```"
                        Single.just(GitLabIssue(raw, "Acra crash report $stackTraceHash"))
                    }
                    // Whichever Single was chosen, its issue goes to GitLabIssueCreator and both
                    // are awaited here, so map returns the creator's number directly.
                    issue.map {
                        Single.create(GitLabIssueCreator(it))
                            .doOnSubscribe { Timber.v("Creating a new issue with usage log attachment for this crash") }
                            .blockingGet()
                    }.blockingGet()
                } else {
                    // Only the first returned issue is updated; any others are left untouched.
                    val issue = issues[0]
                    Timber.v("Updating an existing issue '%d' for this crash", issue.iid?.toInt())
                    val single = Single.create(GitLabIssueUpdater(issue))
                    single.subscribeOn(Schedulers.io())
                        .blockingGet()
                }
            }
    }

    /**
     * Blocks the calling thread until the GitLab chain finishes or the e-mail fallback has the
     * report.
     */
    override fun send(context: Context, errorContent: CrashReportData) {
        Timber.v("Sending a crash report to GitLab")
        observable(context, errorContent)
            .doOnSuccess {
                Timber.v("Successfully created issue for crash report")
                // subscribeOn runs Toaster on the main thread and subscribe() does not wait, so
                // send never blocks on the toast.
                Completable.create(Toaster(context, "Thank you for participating in β testing, your issue has been logged as #$it"))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe()
            }
            .doOnError {
                Timber.w("Failed to create an issue, falling back to e-mail sending")
                Completable.create(Toaster(context, "Failed to log your issue directly, please consider sending it via e-mail"))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe()
                // The GitLab error's stack trace is stored under its own key before the e-mail
                // sender gets the report, so the mail says why direct filing failed.
                errorContent.put("REPORTING_GITLAB_RESPONSE", it.stackTraceToString())
                EmailIntentSenderFactory().create(context, configuration).send(context, errorContent)
            }
            // ACRA drops the report once send returns, so it returns when the report is filed (or handed to e-mail)
            .onErrorComplete()
            .blockingGet()
    }
}
