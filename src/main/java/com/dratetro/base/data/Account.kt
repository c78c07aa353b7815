package com.dratetro.base.data

/**
 * The account behind a resolved location share (TagProvider builds it from the share's account).
 */
data class Account(
    val account_id: Int,
    val username: String?,
    val firstname: String?,
    val lastname: String?,
    val email: String?,
    val birthday: String?,
    val profilePictureUri: String?,
    val twitter: String?,
    val facebook: String?,
    val instagram: String?,
    val linkedin: String?,
    val xing: String?,
    val skype: String?,
    val teams: String?,
    val zoom: String?,
)
