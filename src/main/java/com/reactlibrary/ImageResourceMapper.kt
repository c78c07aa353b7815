/*
 * Converts an image resource with Utils.toMap after appending "?" and its updateInstant to the
 * uri.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.base.data.Frontend

object ImageResourceMapper : (Frontend.ImageResource) -> Any? {

    override fun invoke(it: Frontend.ImageResource): Any? {
        return Utils.toMap(it.copy(uri = it.uri + "?" + it.updateInstant))
    }

}
