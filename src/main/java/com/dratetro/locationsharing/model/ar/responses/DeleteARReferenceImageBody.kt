/*
 * Deserializable payload read from the DeleteARReferenceImage key, whose companion exposes this
 * class's KClass.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

@Serializable
class DeleteARReferenceImageBody(
    @SerialName(value = "DeleteARReferenceImage")
    val deleteRReferenceImage: List<Boolean?>?
): UnifiedResponseModelIntermediate(){
    /**
     * Success needs only the list to be present, so an empty list, or one holding false or null
     * entries, still counts as successful.
     */
    override fun isSuccessful(): Boolean = deleteRReferenceImage != null
    companion object{
        val Class: KClass<*>
        get() {
            return DeleteARReferenceImageBody::class
        }
    }

}
