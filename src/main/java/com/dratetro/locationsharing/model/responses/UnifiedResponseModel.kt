package com.dratetro.locationsharing.model.responses

import kotlin.reflect.KClass

/**
 * Marker interface for the internal types that are derivative of [ResponseModel].
 */
interface UnifiedResponseModel : ResponseModel {

    companion object {

        /**
         * Provides the type reference to the unified model instances.
         */
        inline fun <reified T: UnifiedResponseModel> model(): KClass<UnifiedResponseModel> {
            // T is never used: every call returns UnifiedResponseModel::class, whatever type is
            // given.
            return UnifiedResponseModel::class
        }
    }
}
