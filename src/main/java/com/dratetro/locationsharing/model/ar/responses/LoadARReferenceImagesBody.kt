/*
 * Models a reference-image load reply body read from the serialized key "LoadARReferenceImages" as
 * a nullable list of nullable lists of ARReferenceImage entries.
 */
package com.dratetro.locationsharing.model.ar.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

@Serializable
class LoadARReferenceImagesBody(
    @SerialName("LoadARReferenceImages")
    val loadARReferenceImages: List<List<ARReferenceImage?>?>?
) : UnifiedResponseModelIntermediate() {
    /**
     * Success means only that the outer list is present, so empty or null inner lists and null
     * entries still pass.
     */
    override fun isSuccessful(): Boolean {
        return loadARReferenceImages != null
    }

    companion object {
        val kotlinClass: KClass<*>
            get() = LoadARReferenceImagesBody::class
    }
}
