package com.dratetro.app.android.dratetro.core

/**
 * Receives either a password or a cancellation from an AuthenticationProvider.
 */
interface AuthenticationConsumer {
    /**
     * Use the specified authentication password to perform the requested action of the consumer
     * again.
     */
    fun authenticateWith(password: String)

    /**
     * Cancel the (re-)authentication attempt.
     */
    fun cancelAuthentication()
}
