/*
 * Bridges one backend call into an RxJava Observable. subscribe stores the emitter and starts the
 * request built by the subclass, and this object then receives the Retrofit callback. A response
 * that succeeds at both the HTTP and the API level goes to the subclass's onSuccess and then
 * completes the stream. Every other outcome ends the stream with an error. The emitter must be
 * stored before the call starts, because the callbacks read it.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.Context
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import com.dratetro.app.android.dratetro.core.networking.Errors.ApiError
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder.Function
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.StrictResponse
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

abstract class ObservedBackendProvider<T>(internal val context: Context) : ObservableOnSubscribe<T>, Callback<StrictResponse> {
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    lateinit var observer: ObservableEmitter<T>

    protected abstract fun onSuccess(response: Response<StrictResponse>)

    protected abstract fun addBackendFunctions(builder: Builder): Builder

    protected abstract val description: String

    override fun subscribe(emitter: ObservableEmitter<T>) {
        // require throws IllegalArgumentException on the main thread, so subscription must happen
        // on a background scheduler.
        require(Looper.getMainLooper().thread != Thread.currentThread()) { "Running on MainThread!" }
        Timber.v("Querying backend.")
        observer = emitter
        addBackendFunctions(Builder())
                .call(context,
                        this)
    }

    override fun onFailure(call: Call<StrictResponse>, t: Throwable) {
        Timber.w(t, "Error while querying ('%s') backend for \"%s\"",
                call.request().url, description)
        observer.tryOnError(t)
    }

    override fun onResponse(call: Call<StrictResponse>,
                            response: Response<StrictResponse>) {
        require(Looper.getMainLooper().thread != Thread.currentThread()) { "Running on MainThread!" }
        if (!response.isSuccessful) {
            // Reading errorBody consumes it, so it cannot be read again afterwards.
            Timber.e("Backend responded negatively (HTTP %d) \u2013 '%s'",
                    response.code(), response.errorBody()?.string()
            )
            observer.tryOnError(ApiError(response.code(), response.message()))
        } else if (response.body()?.isSuccessful() == true) {
            onSuccess(response)
            observer.onComplete()
        } else {
            val body = response.body() ?: run {
                observer.tryOnError(ApiError(response.code(), response.message()))
                return
            }
            Timber.w("Backend responded negatively (API %d \u2013 %s)", body.code, body.message)
            onFailure(body)
        }
    }

    /**
     * Generic type arguments are erased, so the safe cast checks only J's list class, not its
     * element types. A missing or differently typed result skips block.
     */
    inline fun <reified J: List<BackendFunctionResult>> StrictResponse.apply(function: Function, block: (J) -> Unit) {
        (get(function) as? J)?.let(block)
    }
    /**
     * Returns false when the emitter is already disposed and the error could not be delivered.
     * Subclasses may override this to handle negative API responses.
     */
    open fun onFailure(negativeResponse: StrictResponse): Boolean =
            observer.tryOnError(ApiError(negativeResponse.code, negativeResponse.message))
}
