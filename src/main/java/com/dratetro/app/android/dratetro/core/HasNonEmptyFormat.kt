/*
 * Filter that passes a flagged resource only when its format is not Image.Format.EMPTY, ignoring
 * the flag.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.base.data.Image

internal object HasNonEmptyFormat : (Pair<Frontend.ImageResource, Boolean>) -> Boolean {

    override fun invoke(pair: Pair<Frontend.ImageResource, Boolean>) = pair.first.format != Image.Format.EMPTY

}
