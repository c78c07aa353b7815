/*
 * Handles the backend login response: for a successful response whose body holds a non-empty LOGIN
 * entry, the user token of the first LoginFunction.Result is stored on the manager, if a manager
 * was given. Failed responses and transport errors are only logged.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder.Function
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.LoginFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.StrictResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class LoginCallback(private val manager: DratetroManager?) : Callback<StrictResponse> {

    override fun onResponse(call: Call<StrictResponse>, response: Response<StrictResponse>) {
        val body = response.body()
        // Any of these aborts: HTTP error status, no body, an unsuccessful body, or a missing or
        // empty LOGIN entry.
        if (!response.isSuccessful || body == null || !body.isSuccessful || body[Function.LOGIN] == null || body[Function.LOGIN].orEmpty().isEmpty()) {
            val message = if (response.message().isNotBlank()) {
                response.message()
            } else {
                response.errorBody()?.string().orEmpty()
            }
            // The error text is logged
            val error = "Failed to login with backend! ($message)"
            Timber.e(error)
            return
        }

        // If no LOGIN entry is a LoginFunction.Result, the stored token stays unchanged.
        val result = body[Function.LOGIN].orEmpty().filterIsInstance<LoginFunction.Result>().firstOrNull()
        if (result != null) {
            manager?.userToken = result.userToken
        }
    }

    override fun onFailure(call: Call<StrictResponse>, t: Throwable) {
        Timber.e(t, "Failed to login with backend!")
    }

}
