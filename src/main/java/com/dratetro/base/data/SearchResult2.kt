/*
 * Holds one decoded search response whose providers list accepts any ProviderResult type rather
 * than only BochumAppointments.
 */
package com.dratetro.base.data

import com.dratetro.base.json.Serializer
import kotlinx.serialization.Serializable

@Serializable
data class SearchResult2(
        val standard: List<StandardSearchResult>,
        val providers: List<ProviderResult>
): Backend {
    companion object {
        fun decode(jsonString: String): SearchResult2? {
            // Decodes with Serializer.polymorphicJson, matching the providers list's general
            // ProviderResult element type.
            return Serializer.decode(serializer(), jsonString, Serializer.polymorphicJson)
        }
    }
}
