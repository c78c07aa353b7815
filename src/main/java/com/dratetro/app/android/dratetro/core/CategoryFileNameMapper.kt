/*
 * Maps an asset name to its category image file name by delegating to
 * CacheUtils.getCategoryImageFileName.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.cache.CacheUtils

internal object CategoryFileNameMapper : (String) -> String {
    override fun invoke(asset: String) = CacheUtils.getCategoryImageFileName(asset)
}
