package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlin.reflect.KClass

/**
 * KClass is invariant here: only UnifiedResponseModel::class fits, not a subclass's class.
 */
class RawApiRequest(val json: JsonSerializable, val responseModel : KClass<UnifiedResponseModel>)
