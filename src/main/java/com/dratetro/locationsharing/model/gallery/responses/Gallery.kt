/*
 * Describes one gallery in a response, always reports success, and flattens itself into a
 * key-value map.
 */
package com.dratetro.locationsharing.model.gallery.responses

import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import kotlinx.serialization.Serializable

@Serializable
data class Gallery(
    val gallery_id: Int,
    val title: String? = null,
    val description: String? = "",
    val items: Set<GalleryItem>? = null
) : UnifiedResponseModel {
    override fun isSuccessful() = true
    fun tomap() = mapOf(
        "gallery_id" to gallery_id,
        "title" to title,
        "description" to description,
        "items" to (items?.map { it.tomap() } ?: emptySet())
    )
}
