/*
 * Declares a runnable unit of work with a ready flag and optional Properties export.
 */
package com.dratetro.locationsharing.model.worker

import com.dratetro.locationsharing.model.Properties

interface Job {
	fun execute()

	fun toProperties(): Properties?

	fun setUnready()

	fun setReady()

	fun ready(): Boolean
}
