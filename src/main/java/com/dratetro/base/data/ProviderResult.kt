package com.dratetro.base.data

import kotlinx.serialization.Serializable

/**
 * A closed set of provider payloads, serialized polymorphically by subclass.
 */
@Serializable
sealed class ProviderResult {
	@Serializable
	data class Assets(
		val assets: List<Asset>
	) : ProviderResult()

	@Serializable
	data class BochumAppointments(
		val appointments: List<BochumAppointment>
	) : ProviderResult()
}
