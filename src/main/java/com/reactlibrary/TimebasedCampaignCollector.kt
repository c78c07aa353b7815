/*
 * Merges the campaign lists from two single sources into one set and resolves the promise with
 * them once both have succeeded; any error rejects it.
 */
package com.reactlibrary

import com.dratetro.base.data.FrontEndCampaign
import com.facebook.react.bridge.Promise
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class TimebasedCampaignCollector(private val promise: Promise) : SingleObserver<List<FrontEndCampaign>> {

    private val campaigns: MutableSet<FrontEndCampaign> = mutableSetOf()
    private var pendingCount = 2

    override fun onSuccess(it: List<FrontEndCampaign>) {
        campaigns.addAll(it)
        // With pendingCount starting at 2, the first success only stores its campaigns; the second
        // drops it to 0 and resolves with the merged, set-deduplicated list.
        if (--pendingCount == 0) {
            promise.resolve(FrontEndCampaign.encodeList(campaigns.toList()))
        }
    }

    override fun onError(e: Throwable) {
        promise.reject("Failed to collect news and infos", e.toString(), e)
    }

    override fun onSubscribe(d: Disposable) {}

}
