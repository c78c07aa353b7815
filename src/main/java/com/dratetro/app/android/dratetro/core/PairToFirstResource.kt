/*
 * Unwraps a flagged pair back to its resource and discards the flag.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend

internal object PairToFirstResource : (Pair<Frontend.ImageResource, Boolean>) -> Frontend.ImageResource {

    override fun invoke(pair: Pair<Frontend.ImageResource, Boolean>) = pair.first

}
