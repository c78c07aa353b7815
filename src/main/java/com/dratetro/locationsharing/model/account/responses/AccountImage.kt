/*
 * Serializable pair of an image string and its MIME type.
 */
package com.dratetro.locationsharing.model.account.responses

import kotlinx.serialization.Serializable

@Serializable
data class AccountImage(
        val image: String,
        val mimetype: String
)
