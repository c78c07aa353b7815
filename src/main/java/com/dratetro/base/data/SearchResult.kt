/*
 * Holds one decoded search response: standard results plus a providers list whose element type is
 * fixed to BochumAppointments. It is deprecated in favour of SearchResult2.
 */
package com.dratetro.base.data

import com.dratetro.base.json.Serializer
import kotlinx.serialization.Serializable

@Deprecated(
        message = "Enhanced JSON deserialization now available",
        replaceWith = ReplaceWith(expression = "SearchResult2")
)
@Serializable
data class SearchResult(
        val standard: List<StandardSearchResult>,
        val providers: List<ProviderResult.BochumAppointments>
): Backend {
    companion object {
        fun decode(jsonString: String): SearchResult? {
            // Calls Serializer.decode without a configuration argument, unlike
            // SearchResult2.decode.
            return Serializer.decode(serializer(), jsonString)
        }
    }
}
