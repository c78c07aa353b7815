package com.dratetro

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Emits an updated GitLab issue.
 */
internal class GitLabIssueUpdater(existingIssue: GitLabIssueResponse) :
    GitLabIssueManager() {
    /**
     * Resends the fetched issue with state_event "reopen" so GitLab reopens it; iid selects the
     * issue within the project.
     */
    private val request = Request.Builder()
        .url("${gitLabProjectApi}issues/${existingIssue.iid}")
        .addHeader("PRIVATE-TOKEN", gitLabToken)
        .addHeader("Content-Type", "application/json")
        .put(
            Gson().toJson(existingIssue.copy(state_event = GitLabIssueResponse.Event.OPEN))
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        ).build()

    override fun buildRequest(): Request = request
}
