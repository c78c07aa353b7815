/*
 * Gives unified response models a property exposing their runtime Kotlin class.
 */
package com.dratetro.locationsharing.model.responses

import kotlin.reflect.KClass

abstract class UnifiedResponseModelIntermediate : UnifiedResponseModel {
    val kotlinClass: KClass<*> get() = this::class

}
