/*
 * Turns a link string into a ConTag value. getTag first rejects input missing from an optional
 * whitelist, then tries the news pattern, then the asset pattern, and finally the general pattern,
 * moving on only while the result's types include INVALID. In the general pattern, one segment
 * becomes a standard, parking, authentication or share tag, and a slash-separated chain becomes a
 * Routing tag. The whitelist is held in this shared object, so a setWhitelist call affects every
 * later caller.
 */
package com.dratetro.tagprocessor

import com.dratetro.base.data.ConTag

object TagProcessor {
    /**
     * Group 2 is the first segment: group 4 is the eight-character id, group 5 the p or a suffix,
     * group 6 the four digits after a, and groups 7 and 8 the share marker and its id. Group 9
     * holds every following slash segment, and groups 12 to 17 repeat the first segment's layout
     * for the last of them.
     */
    const val TAG_URI_REGEX =
        "^(https?://links\\.example/)?((([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,})))((/((([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,}))))*)\$"
    /**
     * These two patterns are compiled on each call without IGNORE_CASE, so their /a/ and /news/
     * parts must be lowercase.
     */
    const val TAG_ASSET_REGEX = "^(https?://links\\.example/)?([a-zA-Z0-9]{8})/a/([a-zA-Z0-9]{4,})$"
    const val TAG_NEWS_REGEX = "^(https?://links\\.example/)?([a-zA-Z0-9]{8})/news/(\\d+)$"

    private val uriRegex = Regex(TAG_URI_REGEX, RegexOption.IGNORE_CASE)

    private var whitelist: ArrayList<String>? = null

    /**
     * For the general pattern it reads the first-segment groups, and for the news and asset
     * patterns it reads groups 2 and 3. A type with no case here, such as ROUTING, yields Invalid.
     */
    private fun buildTag(type: ConTag.Type, match: MatchResult): ConTag = when (type) {
        ConTag.Type.STANDARD -> ConTag.Standard(match.groupValues[4])
        ConTag.Type.PARKING -> ConTag.Parking(match.groupValues[4])
        ConTag.Type.SHARE -> ConTag.Share(match.groupValues[8])
        ConTag.Type.AUTHENTICATION -> ConTag.Authentication(match.groupValues[4], match.groupValues[6])
        // A number beyond Int range yields an Invalid tag.
        ConTag.Type.NEWS -> match.groupValues[3].toIntOrNull()?.let { ConTag.News(match.groupValues[2], it) }
            ?: ConTag.Invalid(match.value)
        ConTag.Type.ASSET -> ConTag.Asset(match.groupValues[2], match.groupValues[3])
        ConTag.Type.INVALID -> ConTag.Invalid(match.value)
        else -> ConTag.Invalid(match.value)
    }

    private fun buildAssetTag(url: String): ConTag {
        val match = TAG_ASSET_REGEX.toRegex().matchEntire(url) ?: return ConTag.Invalid(url)
        return buildTag(ConTag.Type.ASSET, match)
    }

    private fun buildNewsTag(url: String): ConTag {
        val match = TAG_NEWS_REGEX.toRegex().matchEntire(url) ?: return ConTag.Invalid(url)
        return buildTag(ConTag.Type.NEWS, match)
    }

    private fun parseTag(url: String, resolver: TagResolver?): ConTag {
        val types = mutableSetOf<ConTag.Type>()
        val match = uriRegex.matchEntire(url) ?: return ConTag.Invalid(url)
        // Any non-empty group from 5 onward means a suffix, a share marker or further segments.
        // Only a bare eight-character id is STANDARD.
        if (match.groupValues.subList(5, match.groupValues.size).any { it.isNotBlank() }) {
            // Groups 5/14 hold the parking/authentication suffix, 7/16 the share marker, 9 the routing path
            match.groupValues.forEachIndexed { index, s ->
                if (s.isNotBlank()) {
                    when (index) {
                        5 -> types.add(if (s.equals("p", ignoreCase = true)) ConTag.Type.PARKING else ConTag.Type.AUTHENTICATION)
                        7 -> types.add(ConTag.Type.SHARE)
                        9 -> types.add(ConTag.Type.ROUTING)
                        14 -> types.add(if (s.equals("p", ignoreCase = true)) ConTag.Type.PARKING else ConTag.Type.AUTHENTICATION)
                        16 -> types.add(ConTag.Type.SHARE)
                        else -> {}
                    }
                }
            }
        } else {
            types.add(ConTag.Type.STANDARD)
        }
        // The set keeps insertion order, so first() is the first type that was found. For example,
        // abcd1234a0001 gives Authentication(abcd1234, 0001), while abcd1234a with no digits and
        // no further segment is Invalid.
        val tag = when {
            types.contains(ConTag.Type.ROUTING) -> ConTag.Routing(rootTag(match), collectTags(match))
            types.contains(ConTag.Type.AUTHENTICATION) && listOf(match.groupValues[6], match.groupValues[14])
                .any { it.isNotBlank() } -> buildTag(types.first(), match)
            types.contains(ConTag.Type.AUTHENTICATION) -> ConTag.Invalid(url)
            else -> buildTag(types.first(), match)
        }
        // Only a standalone Share is passed to the resolver, not shares nested inside a Routing
        // tag. The same tag object is returned either way.
        if (tag is ConTag.Share && null != resolver) {
            resolver.resolve(tag)
        }
        return tag
    }

    /**
     * Builds a tag from the first segment's groups 4 to 8. rootTag does the same for the last
     * segment using groups 13 to 17.
     */
    private fun primaryTag(match: MatchResult): ConTag = when {
        match.groupValues[5].equals("p", ignoreCase = true) -> ConTag.Parking(match.groupValues[4])
        match.groupValues[5].startsWith('a', ignoreCase = true) -> ConTag.Authentication(match.groupValues[4], match.groupValues[6])
        match.groupValues[7].startsWith('!') -> ConTag.Share(match.groupValues[8])
        else -> ConTag.Standard(match.groupValues[4])
    }

    /**
     * For example, aaaaaaaa/bbbbbbbbp/cccccccc gives a root of Standard(cccccccc) and tags
     * [Parking(bbbbbbbb), Standard(aaaaaaaa)]. That is, the middle segments run from last to
     * first, followed by the first segment.
     */
    private fun collectTags(match: MatchResult): List<ConTag> {
        val tags = pathTags(match).toMutableList()
        tags.add(primaryTag(match))
        return tags
    }

    /**
     * Group 9 begins with a slash, so splitting it yields a leading empty string that the blank
     * filter removes. If any segment fails to re-match, the whole list comes back empty.
     */
    private fun pathTags(match: MatchResult): List<ConTag> {
        val tags = mutableListOf<ConTag>()
        // drop the last segment, it is handled by rootTag
        val path = match.groupValues[9].split("/").dropLast(1).filter { it.isNotBlank() }.reversed()
        path.forEach {
            val pathTag = Regex(
                "(([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,}))", RegexOption.IGNORE_CASE
            ).matchEntire(it) ?: return mutableListOf()
            tags.add(
                when {
                    pathTag.groupValues[3].equals("p", ignoreCase = true) -> ConTag.Parking(pathTag.groupValues[2])
                    pathTag.groupValues[3].startsWith('a', ignoreCase = true) -> ConTag.Authentication(
                        pathTag.groupValues[2], pathTag.groupValues[4]
                    )
                    pathTag.groupValues[5].startsWith('!') -> ConTag.Share(pathTag.groupValues[6])
                    else -> ConTag.Standard(pathTag.groupValues[2])
                }
            )
        }
        return tags
    }

    private fun rootTag(match: MatchResult): ConTag = when {
        match.groupValues[14].equals("p", ignoreCase = true) -> ConTag.Parking(match.groupValues[13])
        match.groupValues[14].startsWith('a', ignoreCase = true) -> ConTag.Authentication(match.groupValues[13], match.groupValues[15])
        match.groupValues[16].startsWith('!') -> ConTag.Share(match.groupValues[17])
        else -> ConTag.Standard(match.groupValues[13])
    }

    fun setWhitelist(whitelist: ArrayList<String>? = null): TagProcessor {
        this.whitelist = whitelist
        return this
    }

    /**
     * Matches the whole input string exactly and case-sensitively, including any prefix. With no
     * whitelist set, every input passes, while an empty list rejects all input.
     */
    private fun isWhitelisted(input: String): Boolean {
        whitelist?.let {
            return it.contains(input)
        } ?: return true
    }

    fun getTag(url: String, resolver: TagResolver? = null): ConTag {
        if (!isWhitelisted(url)) {
            return ConTag.Invalid(url)
        }
        var tag: ConTag = buildNewsTag(url)
        if (tag.types.contains(ConTag.Type.INVALID)) {
            tag = buildAssetTag(url)
        }
        if (tag.types.contains(ConTag.Type.INVALID)) {
            tag = parseTag(url, resolver)
        }
        return tag
    }
}
