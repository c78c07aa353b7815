package com.dratetro

import com.dratetro.base.data.Guide
import com.dratetro.kotlin.Observable

/**
 * Global singleton holding the current guide.
 */
object Dratetro {
    /**
     * The current guide.
     */
    val guide: Observable<Guide?> =
        Observable(null)

    @Deprecated(
        message = "Just for migration.",
        replaceWith = ReplaceWith("this.guide.value = guide")
    )
    /**
     * Equivalent to assigning guide.value directly; the non-null parameter means this path can
     * never clear the guide.
     */
    fun updateGuide(guide: Guide) {
        this.guide.value = guide
    }
}
