/*
 * Maps a logout call's outcome to a boolean promise: any HTTP response, even an error status,
 * resolves true, and only a transport failure resolves false.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.StrictResponse
import com.facebook.react.bridge.Promise
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogoutCallback(private val promise: Promise) : Callback<StrictResponse> {

    override fun onResponse(call: Call<StrictResponse>, response: Response<StrictResponse>) {
        promise.resolve(true)
    }

    override fun onFailure(call: Call<StrictResponse>, t: Throwable) {
        promise.resolve(false)
    }

}
