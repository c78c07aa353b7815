/*
 * Sorts a tag string into one or more TagType variants by matching it against Utils.TAG_REGEX. get
 * first needs the whole string to match, then walks the capture groups and adds a variant for each
 * nonblank group index it handles. It collects them in a set, so equal variants collapse into one.
 * If no variant was added, a nonblank group 4 gives Standard, otherwise Unknown. getTagID reads an
 * ID from the first variant get returns.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.Utils
import kotlin.text.MatchResult

sealed class TagType {
    data class Invalid(val tag: String) : TagType()
    data class Unknown(val tag: String) : TagType()
    data class Standard(val tagID: String) : TagType()
    data class Authentication(val tagID: String, val key: String) : TagType()
    data class Pin(val pinKey: String) : TagType()
    data class Parking(val tagID: String) : TagType()
    data class Routing(
        val origin: String,
        val destination: String,
        val intermediates: List<String> = listOf()
    ) : TagType()

    companion object {
        fun get(tagID: String): Set<TagType> {
            val result = mutableSetOf<TagType>()
            // A string the regex doesn't fully match yields only Invalid, and no groups are read.
            val matcher = Utils.TAG_REGEX.matchEntire(tagID) ?: return setOf(Invalid(tagID))
            // Groups are visited in index order and the insertion-ordered set keeps that order, so
            // a group-5 variant always comes before routing or Pin variants.
            matcher.groupValues.forEachIndexed { index, group ->
                if (group.isNotBlank()) {
                    when (index) {
                        // Group 5 equal to "p" gives Parking; any other nonblank value gives
                        // Authentication, using group 6 as the key.
                        5 -> result.add(
                            if (group == "p") Parking(matcher.groupValues[4])
                            else Authentication(matcher.groupValues[4], matcher.groupValues[6])
                        )
                        // The destination is group 4 when that group is nonblank, otherwise group
                        // 8.
                        12 -> result.add(
                            Routing(
                                matcher.groupValues[12],
                                listOf(matcher.groupValues[4], matcher.groupValues[8])
                                    .first { it.isNotBlank() },
                                getIntermediateDestinations(matcher)
                            )
                        )
                        14 -> result.add(
                            Routing(
                                matcher.groupValues[14],
                                matcher.groupValues[8],
                                getIntermediateDestinations(matcher)
                            )
                        )
                        7 -> result.add(Pin(matcher.groupValues[8]))
                        13 -> result.add(Pin(matcher.groupValues[14]))
                    }
                }
            }

            if (result.isEmpty()) {
                return if (matcher.groupValues[4].isNotBlank()) setOf(
                    Standard(
                        matcher.groupValues[4]
                    )
                )
                else setOf(Unknown(tagID))
            }

            return result
        }

        /**
         * Group 9 is split on "/" and its last piece is dropped, so "a/b/" gives a and b, while
         * "a/b" gives only a.
         */
        private fun getIntermediateDestinations(matcher: MatchResult) =
            matcher.groupValues[9]
                .split("/")
                .dropLast(1)
                .filterNot { it.isBlank() }

        /**
         * Gives null for Authentication, Pin, Invalid and Unknown.
         */
        fun getTagID(tag: String) = when (val type = get(tag).firstOrNull()) {
            is Standard -> type.tagID
            is Parking -> type.tagID
            is Routing -> type.origin
            else -> null
        }
    }
}
