package com.dratetro.locationsharing.sharing

import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.worker.WorkerLauncher

/**
 * ShareManager starts and ends shares and controls the share worker.
 *
 * @param shareWorker The worker to add jobs that are related to the shares to.
 */
internal class ShareManager(private val shareWorker: WorkerLauncher) {

	/**
	 * Ends the given share
	 */
	fun endSharing(share: SharedShare) {
		// The share is unshared before leaving the job list. Stopping halts the whole worker, not
		// only this share.
		share.unshare()
		ClientConfiguration.jobs.remove(share)
		shareWorker.stop()
	}

	/**
	 * Pauses the share worker job
	 */
	fun pause() {
		shareWorker.pause()
	}

	/**
	 * Resumes the share worker job
	 */
	fun resume() {
		shareWorker.resume()
	}

	/**
	 * Starts the share worker
	 */
	fun start() {
		shareWorker.start()
	}

	/**
	 * Starts sharing the users location by adding the share to the jobs.
	 */
	fun startSharing(share: SharedShare) {
		// The share is added before the worker starts so the first run already sees it.
		ClientConfiguration.jobs.add(share)
		shareWorker.start()
	}

	/**
	 * Stops the share worker
	 */
	fun stop() {
		shareWorker.stop()
	}

}
