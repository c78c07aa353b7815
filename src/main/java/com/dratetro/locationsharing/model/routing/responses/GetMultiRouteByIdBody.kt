package com.dratetro.locationsharing.model.routing.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModelIntermediate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

/**
 * Data holder for the body of the 'MultiDestRouteById' response.
 * @property multiDestRouteById - The array of routes returned in the response.
 */

@Serializable
class GetMultiRouteByIdBody(
    @SerialName("MultiDestRouteById")
    val multiDestRouteById: Array<MultiRouteResponse?>) : UnifiedResponseModelIntermediate() {

        /**
         * Exposes this type's KClass without needing an instance.
         */
        companion object {
            fun getClass(): KClass<*> = GetMultiRouteByIdBody::class
        }

        /**
         * Success looks only at the array; its entries may still be null, so each route needs its
         * own check.
         */
        override fun isSuccessful(): Boolean {
            return multiDestRouteById != null
        }
}
