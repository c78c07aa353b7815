/*
 * Binds the "GetGalleriesByRoom" key of a response to the shared gallery success check.
 */
package com.dratetro.locationsharing.model.gallery.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetGalleriesByRoomBody(@SerialName("GetGalleriesByRoom") override val galleries: List<List<Gallery>>?) : GetGalleriesUnpacker()
