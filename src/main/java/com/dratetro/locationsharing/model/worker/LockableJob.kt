/*
 * Gives jobs an atomic ready flag that starts true, so separate threads can toggle and read it;
 * subclasses still supply execute.
 */
package com.dratetro.locationsharing.model.worker

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.Properties

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
abstract class LockableJob : Job {

	/**
	 * Transient keeps the flag out of serialized form, so a decoded job starts ready again.
	 */
	@Transient
	private var jobIsReady: AtomicBoolean = atomic(true)

	internal open fun createBaseModel(strict: Boolean = true): BaseModel {
		return BaseModel(strict)
	}

	override fun ready(): Boolean {
		return jobIsReady.value
	}

	override fun setReady() {
		jobIsReady.value = true
	}

	override fun setUnready() {
		jobIsReady.value = false
	}

	/**
	 * By default a job exports no properties; subclasses override this.
	 */
	override fun toProperties(): Properties? {
		return null
	}
}
