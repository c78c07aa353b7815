/*
 * Deserializes the body of an AR reference image update response from the "UpdateARReferenceImage"
 * key, and exposes its class through the companion.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlin.reflect.KClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UpdateARReferenceImageBody ( @SerialName("UpdateARReferenceImage") val updateARReferenceImage: List<Boolean?>?) :
        UnifiedResponseModelIntermediate() {
    /**
     * An empty list, or one holding only false or null entries, still counts as success.
     */
    override fun isSuccessful() = updateARReferenceImage != null

    companion object {
        val kClass: KClass<*>
            get() = UpdateARReferenceImageBody::class
    }
}
