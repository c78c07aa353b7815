/*
 * Filter that passes a flagged resource when its uri is neither null nor empty, or when its format
 * is Image.Format.EMPTY.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.base.data.Image

internal object HasUriOrEmptyFormat : (Pair<Frontend.ImageResource, Boolean>) -> Boolean {

    /**
     * For example, a uri of "" with a non-EMPTY format fails, while a null uri with an EMPTY
     * format passes.
     */
    override fun invoke(pair: Pair<Frontend.ImageResource, Boolean>) =
            (!pair.first.uri.isNullOrEmpty()) || pair.first.format == Image.Format.EMPTY

}
