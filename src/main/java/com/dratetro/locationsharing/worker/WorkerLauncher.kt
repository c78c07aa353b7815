/*
 * Connects activity lifecycle events to ShareService and offers two execution helpers. It
 * registers itself with the Application when constructed. An activity stop calls stop(), which has
 * ShareService check notifications and then either updates the service, when any job is a
 * SharedShare, or stops it. start(), also reached through resume(), launches the service in
 * foreground or background mode. Separately, it offers a lazily built thread pool and a Handler
 * for delayed blocks, which Navigator's rate limiting schedules through.
 */
package com.dratetro.locationsharing.worker

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.sharing.SharedShare

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.time.Duration

class WorkerLauncher(private val context: Context): Application.ActivityLifecycleCallbacks {

    // region Executor

    private var foregroundPoolInstance: ThreadPoolExecutor? = null

    /**
     * Created on first access and reused afterwards. With zero core threads and a
     * SynchronousQueue, each task needs an idle or new thread, up to androidExecutorPoolHardLimit.
     * A task beyond that limit is refused by the executor's default rejection policy, and idle
     * threads end after 10 ms.
     */
    val foregroundPool: ThreadPoolExecutor
        get() {
            if (foregroundPoolInstance == null) {
                foregroundPoolInstance = ThreadPoolExecutor(
                    0, ClientConfiguration.androidExecutorPoolHardLimit,
                    10L, TimeUnit.MILLISECONDS, SynchronousQueue()
                )
            }
            return foregroundPoolInstance!!
        }

    // endregion

    // region Scheduled task handler

    private val handler = Handler(Looper.myLooper()?: Looper.getMainLooper())

    /**
     * Posts block on the handler's looper after the duration, truncated to whole milliseconds.
     */
    fun schedule(duration: Duration, block: () -> Unit) {
        // the block itself is the message token, so unschedule can find the pending message
        val message = Message.obtain(handler, block).apply { obj = block }
        handler.sendMessageDelayed(message, duration.inWholeMilliseconds)
    }

    /**
     * Matches the token by identity, so only the same lambda instance that was passed to schedule
     * is removed.
     */
    fun unschedule(block: () -> Unit) {
        handler.removeCallbacksAndMessages(block)
    }

    // endregion

    // region Lifecycles

    init {
        // Callbacks are registered only when the application context is an Application; otherwise
        // no lifecycle events arrive.
        val app = context.applicationContext as? Application
        app?.registerActivityLifecycleCallbacks(this)
    }

    // endregion

    // region ActivityLifecycle Callbacks

    override fun onActivityPaused(activity: Activity) {
        pause()
    }

    override fun onActivityStopped(activity: Activity) {
        stop()
    }

    fun pause() {
    }

    fun resume() {
        start()
    }

    /**
     * Does nothing when no jobs are configured; otherwise a single SharedShare job is enough to
     * choose foreground mode.
     */
    fun start() {
        val jobs = ClientConfiguration.jobs
        if (jobs.isNotEmpty()) {
            val isForeground = jobs.any { job -> job is SharedShare }
            ShareService.start(context, if (isForeground) ShareService.Modes.FOREGROUND else ShareService.Modes.BACKGROUND)
        }
    }

    fun stop() {
        ShareService.checkNotifications(context)
        if (ClientConfiguration.jobs.any { job -> job is SharedShare }) {
            ShareService.update(context, true)
        } else {
            ShareService.stop(context)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    // endregion
}
