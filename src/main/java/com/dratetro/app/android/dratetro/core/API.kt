/*
 * Holds one fixed set of backend and sharing settings and returns each value unchanged through the
 * ISettingsProvider getters.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider

/**
 * As a data class, copy() can replace one setting, such as baseUrl, and keep the other five
 * unchanged.
 */
data class API(
    val baseUrl: String,
    val key: String,
    val user: String,
    val password: String,
    val sharingUserToken: String,
    val sharingSecret: String
) : ISettingsProvider {
    override fun getConfigApiUri(): String
        = baseUrl
    override fun getConfigApiKey(): String
        = key
    override fun getConfigApiUser(): String
        = user
    override fun getConfigApiPassword(): String
        = password
    override fun getConfigSharingUserToken(): String
        = sharingUserToken
    override fun getConfigSharingSecret(): String
        = sharingSecret
}
