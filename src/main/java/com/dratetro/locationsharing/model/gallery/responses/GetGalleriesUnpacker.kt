/*
 * Shared success rule for gallery responses, driven by the gallery lists that each subclass
 * supplies.
 */
package com.dratetro.locationsharing.model.gallery.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
abstract class GetGalleriesUnpacker : UnifiedResponseModel{
    /**
     * An empty outer list still counts as success; only a null property fails.
     */
    override fun isSuccessful() : Boolean = galleries != null

    abstract val galleries: List<List<Gallery>?>?
}
