package com.dratetro

import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Returns all GitLab issues matching given search terms
 *
 * @param term the search term for issue titles and descriptions.
 */
@VisibleForTesting
class GitLabIssueProvider(private val term: String? = null) :
    MaybeOnSubscribe<Array<GitLabIssueResponse>>, Callback {
    /**
     * Assigned in subscribe before the call is enqueued.
     */
    lateinit var observer: MaybeEmitter<Array<GitLabIssueResponse>>

    override fun onFailure(call: Call, e: IOException) {
        observer.tryOnError(e)
    }

    /**
     * A successful answer is parsed as an issue array, an error answer ends it in error; this Maybe only ever succeeds or errors,
     * never completes empty.
     */
    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) observer.tryOnError(IOException("GitLab error ${response.code}", Throwable(response.body?.string())))
        else observer.onSuccess(
            Gson().fromJson(response.body?.string(), Array<GitLabIssueResponse>::class.java)
        )
    }

    override fun subscribe(emitter: MaybeEmitter<Array<GitLabIssueResponse>>) {
        this.observer = emitter

        // Searches only ACRA-labelled issues; a null term is interpolated as the text "null".
        OkHttpClient()
            .newCall(
                Request.Builder()
                    .url("${gitLabProjectApi}issues?labels=ACRA&search=$term")
                    .addHeader("PRIVATE-TOKEN", gitLabToken)
                    .addHeader("Content-Type", "application/json")
                    .get()
                    .build()
            ).enqueue(this)
    }
}
