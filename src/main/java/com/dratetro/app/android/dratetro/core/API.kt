package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider

/**
 * Each settings property returns its constructor value unchanged, so one instance serves as a
 * fixed settings source.
 */
data class API(
    val baseUrl: String,
    val key: String,
    val user: String,
    val password: String,
    val sharingUserToken: String,
    val sharingSecret: String
) : ISettingsProvider {
    override val configApiUri: String
        get() = baseUrl
    override val configApiKey: String
        get() = key
    override val configApiUser: String
        get() = user
    override val configApiPassword: String
        get() = password
    override val configSharingUserToken: String
        get() = sharingUserToken
    override val configSharingSecret: String
        get() = sharingSecret
}
