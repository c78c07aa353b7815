/*
 * Pairs an image resource with the flag false, which sends it down HandleResult's
 * stored-disposable branch.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend

internal object ResourceToFlaggedPair : (Frontend.ImageResource) -> Pair<Frontend.ImageResource, Boolean> {

    override fun invoke(resource: Frontend.ImageResource) = resource to false

}
