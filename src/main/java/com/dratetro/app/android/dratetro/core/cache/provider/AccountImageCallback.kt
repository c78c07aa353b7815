package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.ImageProvider
import com.dratetro.locationsharing.model.account.responses.GetAccountImageBody
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted

import io.reactivex.ObservableEmitter

import timber.log.Timber

/**
 * Request handler function for consuming account image responses.
 *
 * @param emitter Emitter subscribed to the RxJava request. Messages are pushed to this emitter.
 * @param account Account to perform network and cache operations based off of.
 */
class AccountImageCallback(private val emitter: ObservableEmitter<Frontend.ImageResource>,
                           private val account: ImageBackendProvider.Account) : UnifiedRequestCompleted() {
    /**
     * A completion is signalled whether or not an image arrives. Other body types and a missing
     * image list still reach onComplete, so subscribers always get a terminal event.
     */
    override fun onRequestCompleted(response: UnifiedResponseModel) {
        if (response is GetAccountImageBody) {
            // Only the first entry of the returned image list is cached and emitted.
            response.getAccountImage?.firstOrNull()?.let {
                val imageResource = ImageProvider.ImageCacher.AccountImage(
                        account.context,
                        account.db,
                        account.type
                ).update(it.image,
                         account.account.accountId)

                // update may return null. In that case nothing is emitted and the stream simply
                // completes.
                imageResource?.let(emitter::onNext)
            }
        }

        emitter.onComplete()
    }

    override fun onRequestFailed(parsedResponse: UnifiedResponseModel?,
                                 responseCode: Int,
                                 responseMessage: String) {
        Timber.w("Failed to get account image. " + "'$responseCode' ($responseMessage, $parsedResponse)")
        // tryOnError skips delivery when the emitter is already disposed or terminated. This keeps
        // a late failure from reaching RxJava's global error handler.
        emitter.tryOnError(IllegalArgumentException(responseMessage))
    }
}
