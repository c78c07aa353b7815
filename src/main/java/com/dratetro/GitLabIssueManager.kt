package com.dratetro

import com.google.gson.Gson
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** The GitLab project's API that crash reports go to, and its access token; MainApplication sets both from its settings. */
internal lateinit var gitLabProjectApi: String
internal lateinit var gitLabToken: String

/**
 * Emits the IID of the GitLab issue returned by the request and handles errors.
 */
internal abstract class GitLabIssueManager :
    SingleOnSubscribe<Number>, Callback {
    /**
     * Assigned in subscribe before enqueue; the callbacks run later on OkHttp's thread.
     */
    internal lateinit var observer: SingleEmitter<Number>

    override fun onFailure(call: Call, e: IOException) {
        observer.tryOnError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // A successful body without iid throws here instead of emitting null.
            observer.onSuccess(
                Gson().fromJson(
                    response.body?.string(),
                    GitLabIssueResponse::class.java
                ).iid!!
            )
        } else {
            // tryOnError drops the error quietly if the subscriber already disposed.
            observer.tryOnError(
                IOException(
                    "GitLab error ${response.code}",
                    Throwable(response.body?.string())
                )
            )
        }
    }

    override fun subscribe(emitter: SingleEmitter<Number>) {
        this.observer = emitter

        OkHttpClient()
            .newCall(buildRequest())
            .enqueue(this)
    }

    /**
     * Called once per subscription.
     */
    abstract fun buildRequest(): Request
}
