/*
 * Deserializes the body returned when saving an AR reference image. It maps the JSON key
 * "SaveARReferenceImage" to a nullable list of nullable integer lists.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

@Serializable
class SaveARReferenceImageBody(
    @SerialName("SaveARReferenceImage")
    val saveRReferenceImage: List<List<Int?>?>?
): UnifiedResponseModelIntermediate() {
    override fun isSuccessful(): Boolean
        {
            // Only whether the field is null is checked, so an empty list, or one holding null
            // entries, still counts as success.
            return saveRReferenceImage != null
        }

    companion object {
        fun getKClass(): KClass<*> = SaveARReferenceImageBody::class
    }
}
