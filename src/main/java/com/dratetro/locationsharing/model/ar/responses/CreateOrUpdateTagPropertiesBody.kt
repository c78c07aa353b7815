/*
 * Decodes a response whose nullable boolean list is read from the CreateOrUpdateTagProperties key,
 * and exposes the class through its companion.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlin.reflect.KClass
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
class CreateOrUpdateTagPropertiesBody(
    @SerialName("CreateOrUpdateTagProperties")
    val createOrUpdateTagProperties: List<Boolean?>?
) : UnifiedResponseModelIntermediate() {
    /**
     * Success only needs the list to be present, so an empty list or one holding false or null
     * still counts.
     */
    override fun isSuccessful(): Boolean = createOrUpdateTagProperties != null

    companion object {
        val modelClass: KClass<*>
            get() = CreateOrUpdateTagPropertiesBody::class
    }
}
