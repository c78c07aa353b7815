/*
 * Decoded unshare response: a nullable success flag plus a nullable body.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class UnshareAssetUnpacker(
	val success: Boolean?,
	val response: UnshareAssetBody?
) : ResponseModel {
	/**
	 * Null and false flags both count as failure.
	 */
	override fun isSuccessful(): Boolean = success == true
}
