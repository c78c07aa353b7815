/*
 * Resolves the promise with null for any HTTP response, including error statuses, and rejects it
 * with the throwable only when the call itself fails.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.StrictResponse
import com.facebook.react.bridge.Promise
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateApiCallback(private val promise: Promise) : Callback<StrictResponse> {

    override fun onResponse(call: Call<StrictResponse>, response: Response<StrictResponse>) {
        promise.resolve(null)
    }

    override fun onFailure(call: Call<StrictResponse>, t: Throwable) {
        promise.reject(t)
    }

}
