/*
 * Holds one campaign event: its name, its type from the database tables, a payload with a
 * fallback, and optional display details.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.persistence.database.Tables

@Keep
data class EventData(
        val name: String,
        val type: Tables.Campaign.Event.Type,
        val data: String?,
        val fallbackData: String?,
        val tag: String? = null,
        val author: String? = null,
        val teaser: String? = null,
        val image_uri: String? = null,
        val panorama_uri: String? = null
)
