/*
 * Holds one gallery entry decoded by kotlinx.serialization, whose JSON keys match the property
 * names, and turns it back into a string-keyed map.
 */
package com.dratetro.locationsharing.model.gallery.responses

import kotlinx.serialization.Serializable

@Serializable
data class GalleryItem(
    val item_id: Int,
    val type: String,
    val uri: String,
    val title: String? = "",
    val ord: Int,
    val thumbnail_uri: String? = null,
    val description:String? = null
) {
    /**
     * Optional fields that are null are kept as null entries, not dropped.
     */
    fun tomap():Map<String,Any?>{
        return mapOf(
            "item_id" to item_id,
            "type" to type,
            "uri" to uri,
            "title" to title,
            "ord" to ord,
            "thumbnail_uri" to thumbnail_uri,
            "description" to description
        )
    }
}
