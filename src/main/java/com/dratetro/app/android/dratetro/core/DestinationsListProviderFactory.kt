/*
 * Function object that builds a new DestinationsListProvider for whatever Context it is given.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

internal object DestinationsListProviderFactory : (Context) -> DestinationsListProvider {

    override fun invoke(context: Context): DestinationsListProvider {
        return DestinationsListProvider(context)
    }

}
