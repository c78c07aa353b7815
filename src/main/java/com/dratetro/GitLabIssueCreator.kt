/*
 * Creates a GitLab issue by posting the given issue as JSON to the project's issues endpoint. The
 * inherited GitLabIssueManager flow sends this request on subscribe and emits the new issue's IID.
 */
package com.dratetro

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Emits a created GitLab issue.
 */
internal open class GitLabIssueCreator(private val issue: GitLabIssue) :
    GitLabIssueManager() {
    private val request = Request.Builder()
        .url("${gitLabProjectApi}issues")
        .addHeader("PRIVATE-TOKEN", gitLabToken)
        .addHeader("Content-Type", "application/json")
        .post(
            Gson().toJson(issue)
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        ).build()

    override fun buildRequest(): Request = request
}
