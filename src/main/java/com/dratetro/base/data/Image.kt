/*
 * Models image resources: a record of where an image came from, its format, its type and when it
 * was updated, plus two enums that parse format and type from strings.
 */
package com.dratetro.base.data

import kotlinx.datetime.Instant
import java.util.Locale

abstract class Image {

    data class Resource(
        val uri: String?,
        val origin: String?,
        val format: Format,
        val type: Type,
        val updateInstant: Instant,
        val referenceParameter: Any?
    )

    enum class Format {
        SVG, PNG, JPG, GIF,
        EMPTY,
        ERROR,
        UNKNOWN;

        companion object {

            fun get(contentType: String?): Format {
                // Matching is exact and case-sensitive against either the enum's own name or a
                // MIME type, so "image/jpeg" gives JPG, while "png", "image/PNG" or null give
                // UNKNOWN.
                return when (contentType) {
                    PNG.toString(), "image/png" -> PNG
                    SVG.toString(), "image/svg+xml", "image/svg" -> SVG
                    JPG.toString(), "image/jpg", "image/jpeg" -> JPG
                    GIF.toString(), "image/gif" -> GIF
                    EMPTY.toString() -> EMPTY
                    ERROR.toString() -> ERROR
                    else -> UNKNOWN
                }
            }
        }
    }

    enum class Type {
        UNKNOWN,
        GUIDE_SQUARE, GUIDE_LANDSCAPE, GUIDE_PORTRAIT, GUIDE_BUNDLE,
        PANORAMA, PANORAMA_THUMB,
        TAG,
        CATEGORY,
        ROOM,
        CAMPAIGN,
        CAMPAIGN_PANORAMA,
        QUICK_SEARCH,
        ASSET,
        ACCOUNT,
        PINTAG,
        MULTI_ROUTE;

        companion object {
            fun get(type: String?): Type? {
                // The name is uppercased with the root locale, so "room" gives ROOM; null gives
                // null, and an unmatched name makes valueOf throw IllegalArgumentException.
                return type?.uppercase(Locale.ROOT)?.let { valueOf(it) }
            }
        }
    }
}
