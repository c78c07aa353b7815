package com.dratetro.locationsharing.sharing

import com.dratetro.locationsharing.config.ClientConfiguration
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.plus
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Share is a [SharedShare] implementing [setReady]. This means a [ClientConfiguration.reShareLocationDelay] (seconds)
 * delay between each job.
 *
 * @param alias The name of the share.
 * @param validTill The point in time until which the share lasts.
 * @param buildingId The building next to which the user wants to place the pin.
 * @param floor The floor the user wants to place the pin on.
 * @param forceRecreate If true: creates always a new share.
 */
abstract class Share : SharedShare {

	/**
	 * The minute-based constructor delegates here; a null validFor gives a null validTill, and 30
	 * gives now plus 30 minutes.
	 */
	constructor(
		alias: String?,
		validTill: Instant?,
		buildingId: Int?,
		floor: Int?,
		forceRecreate: Boolean?,
	) : super(alias, validTill, buildingId, floor, forceRecreate)

    /**
     * Creates a share that lasts [validFor] minutes from now.
	 *
	 * @param alias The name of the share.
	 * @param validFor The minutes, the share will last.
	 * @param buildingId The building next to which the user wants to place the pin.
	 * @param floor The floor the user wants to place the pin on.
	 * @param forceRecreate If true: creates always a new share.
	 */
	constructor(
		alias: String?,
		validFor: Int?,
		buildingId: Int?,
		floor: Int?,
		forceRecreate: Boolean?,
	) : this(
		alias,
		validFor?.let { Clock.System.now().plus(it, DateTimeUnit.MINUTE) },
		buildingId, floor, forceRecreate
	)


	/**
	 * Sets a job to ready with a delay of [ClientConfiguration.reShareLocationDelay]
	 */
	override fun setReady() {
		// Each call makes its own single-thread scheduler, so the ready state is set on that
		// thread, not the caller's.
		val schedular = Executors.newSingleThreadScheduledExecutor()
		// The delay is configured in seconds and converted to milliseconds: 5 seconds waits 5000
		// ms before the job becomes ready.
		schedular.schedule({
			super.setReady()
		}, (ClientConfiguration.reShareLocationDelay * 1000).toLong(), TimeUnit.MILLISECONDS)
		schedular.shutdown()
	}

}
