/*
 * Maps a Frontend.Favourite to its destination's tag, which may be null.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend

internal object SavedDestinationTagMapper : (Frontend.Favourite) -> String? {

    override fun invoke(favourite: Frontend.Favourite): String? =
            favourite.destination.tag

}
