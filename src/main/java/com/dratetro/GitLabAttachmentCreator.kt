/*
 * Uploads a file to the GitLab project's uploads endpoint as a multipart form part, then emits the
 * parsed upload response through an RxJava Single. The request is built at construction from
 * gitLabProjectApi and gitLabToken, so both must be set before an instance is created. subscribe
 * stores the emitter and enqueues the call, and the OkHttp callbacks then end the Single.
 */
package com.dratetro

import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

@VisibleForTesting
class GitLabAttachmentCreator(file: File, name: String = file.name) :
    SingleOnSubscribe<GitLabAttachmentResponse>, Callback {
    private val request =
        Request.Builder()
            .url("${gitLabProjectApi}uploads")
            .addHeader("PRIVATE-TOKEN", gitLabToken)
            .addHeader("Content-Type", "application/json")
            .post(
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file", name,
                        file.asRequestBody()
                    ).build()
            )
            .build()
    private lateinit var observer: SingleEmitter<GitLabAttachmentResponse>

    override fun onFailure(call: Call, e: IOException) {
        observer.tryOnError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            observer.onSuccess(
                Gson().fromJson(
                    response.body?.string(),
                    GitLabAttachmentResponse::class.java
                )
            )
        } else {
            // A non-2xx answer becomes an IOException that names the status code, with the
            // response body text as its cause's message.
            observer.tryOnError(IOException("GitLab error ${response.code}", Throwable(response.body?.string())))
        }
    }

    override fun subscribe(emitter: SingleEmitter<GitLabAttachmentResponse>) {
        // The emitter is stored before enqueueing because either callback reads it once the call
        // completes.
        this.observer = emitter
        OkHttpClient().newCall(request).enqueue(this)
    }
}
