package com.dratetro

import androidx.annotation.Keep

/**
 * Representation of an issue to report to GitLab.
 */
@Keep
internal data class GitLabIssue(
    private val description: String,
    val title: String = "Acra crash report",
    private val labels: List<String> = listOf("ACRA", "Bug", "Android")
)
