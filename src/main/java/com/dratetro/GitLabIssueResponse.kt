/*
 * Models an issue as GitLab returns it and as GitLabIssueUpdater sends it back, with Gson mapping
 * fields by name.
 */
package com.dratetro

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Representation of an issue retrieved from GitLab.
 */
@Keep
data class GitLabIssueResponse(
    private val id: Number?,
    val iid: Number?,
    val project_id: Number?,
    val title: String,
    val description: String?,
    val state: State?,
    val labels: List<String>,
    val state_event: Event?
) {
    /**
     * OPEN is written as "reopen", which GitLab reads from state_event.
     */
    enum class Event { @SerializedName("reopen") OPEN, @SerializedName("close") CLOSE }
    enum class State { @SerializedName("opened") OPENED, @SerializedName("closed") CLOSED }
}
