/*
 * Models link tags as a sealed hierarchy in which each variant passes a fixed set of Type values
 * to the base class, so callers can check either the subclass or its types.
 */
package com.dratetro.base.data

sealed class ConTag(val types: Set<Type>) {

    data class Standard(
        val origin: String
    ) : ConTag(setOf(Type.STANDARD))

    data class News(
        val origin: String,
        val newsId: Int
    ) : ConTag(setOf(Type.NEWS))

    data class Authentication(
        val origin: String,
        val key: String,
    ) : ConTag(setOf(Type.AUTHENTICATION))

    data class Asset(
        val origin: String,
        val assetAlias: String
    ) : ConTag(setOf(Type.ASSET))

    data class Parking(
        val origin: String
    ) : ConTag(setOf(Type.PARKING))

    data class Share(
        val key: String,
    ) : ConTag(setOf(Type.SHARE))

    data class Routing(
        val origin: ConTag,
        val destinations: List<ConTag> = emptyList()
    ) : ConTag(setOf(Type.ROUTING)) {
        /**
         * Allows Routing(a, b, c), which gives destinations [b, c].
         */
        constructor(
            origin: ConTag,
            vararg destinations: ConTag,
        ) : this(origin, listOf(*destinations))
    }

    /**
     * The type set always holds INVALID plus any extras, so additionalTypes {NEWS} gives {INVALID,
     * NEWS}, and a duplicate INVALID collapses.
     */
    data class Invalid(
        val url: String,
        val additionalTypes: Set<Type> = emptySet()
    ) : ConTag(setOf(Type.INVALID, *additionalTypes.toTypedArray()))

    /**
     * Reports SHARE just like Share, so checks on types alone cannot tell the two apart.
     */
    data class ResolvedShare(
        val key: String,
        @Deprecated("Moved", ReplaceWith("location.root_tag"))
        var rootTag: ConTag.Standard?,
        val share: LocationShare.Metadata?,
        val account: Account?,
        val location: GuideLocation,
    ) : ConTag(setOf(Type.SHARE))

    enum class Type {
        STANDARD,
        PARKING,
        SHARE,
        ROUTING,
        AUTHENTICATION,
        NEWS,
        ASSET,
        INVALID
    }
}
