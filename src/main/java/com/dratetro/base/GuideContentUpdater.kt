/*
 * Declares a single update call that reports its outcome as a Boolean.
 */
package com.dratetro.base

import kotlinx.datetime.Instant

interface GuideContentUpdater {
    fun update(
        rootTag: String,
        guideID: Int,
        updateTime: Instant?,
    ): Boolean
}
