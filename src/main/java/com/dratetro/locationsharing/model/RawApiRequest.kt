/*
 * Pairs a request payload with the response model class expected back for it.
 */
package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlin.reflect.KClass

class RawApiRequest(val json: JsonSerializable, val responseModel : KClass<out UnifiedResponseModel>)
