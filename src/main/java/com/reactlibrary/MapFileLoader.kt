/*
 * Resolves the promise with the absolute path of CacheUtils' map file for the received building ID
 * and the level fixed at construction, then logs.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.facebook.react.bridge.Promise
import timber.log.Timber

class MapFileLoader(private val promise: Promise, private val module: DratetroCoreModule, private val level: Int) : (Long) -> Unit {

    override fun invoke(buildingId: Long) {
        promise.resolve(CacheUtils.getMapFile(module.reactContext, buildingId, level).absolutePath)
        Timber.i("Loading map files")
    }

}
