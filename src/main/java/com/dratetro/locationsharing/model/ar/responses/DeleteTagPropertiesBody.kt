/*
 * Models a delete-tag-properties reply body read from the serialized key "DeleteTagProperties" as
 * a nullable list of nullable flags.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

@Serializable
class DeleteTagPropertiesBody (
    @SerialName("DeleteTagProperties")
    val deleteTagProperties: List<Boolean?>?
) : UnifiedResponseModelIntermediate() {
    /**
     * Success depends only on the list being present, so null or false entries and an empty list
     * still count as success.
     */
    override fun isSuccessful(): Boolean {
        return deleteTagProperties != null
    }

    companion object {
        val kotlinClass: KClass<*>
            get() = DeleteTagPropertiesBody::class
    }
}
