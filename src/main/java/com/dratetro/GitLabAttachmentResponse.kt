/*
 * Holds the fields Gson reads from GitLab's answer to a file upload.
 */
package com.dratetro

data class GitLabAttachmentResponse(
    val alt: String,
    val url: String,
    val full_path: String,
    val markdown: String
)
