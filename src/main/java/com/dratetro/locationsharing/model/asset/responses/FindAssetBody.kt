/*
 * Holds the decoded "FindAsset" field of a find-asset reply, a nested array of Asset, and judges
 * success by that field alone.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlin.reflect.KClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FindAssetBody(
    @SerialName("FindAsset")
    val findAsset: Array<Array<Asset>>?
): UnifiedResponseModelIntermediate() {
    /**
     * Empty arrays still count as success; only null fails.
     */
    override fun isSuccessful(): Boolean {
        return findAsset != null
    }

    companion object {
        val kClass: KClass<FindAssetBody>
            get() = FindAssetBody::class
    }
}
