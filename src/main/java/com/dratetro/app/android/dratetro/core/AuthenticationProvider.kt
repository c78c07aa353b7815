package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Backend

/**
 * Provides the passwords for authenticated actions of a client.
 */
interface AuthenticationProvider {
    /**
     * Request the authentication password for the given type of authentication.
     *
     * @param consumer Consumer that gets the password or the cancellation.
     * @param type Type of the required authentication.
     * @param attempt Number of the authentication attempt.
     */
    fun getAuthenticationPassword(
        consumer: AuthenticationConsumer,
        type: Backend.Authentication.Type,
        attempt: Int
    )
}
