/*
 * Wraps a React Native Promise as a list callback that resolves it with the campaigns as encoded
 * by FrontEndCampaign.encodeList.
 */
package com.reactlibrary

import com.dratetro.base.data.FrontEndCampaign
import com.facebook.react.bridge.Promise

class CampaignListResolver(private val promise: Promise) : (List<FrontEndCampaign>) -> Unit {

    override fun invoke(campaigns: List<FrontEndCampaign>) {
        promise.resolve(FrontEndCampaign.encodeList(campaigns))
    }

}
