/*
 * Lists the app's error cases, each pairing a message with an exception; code is the ordinal, so
 * reordering constants changes codes.
 */
package com.dratetro.app.android.dratetro.base

enum class Errors(val message: String, val exception: Exception) {
    NO_GUIDE("No guide", IllegalStateException()),
    NO_LOCATION("No location", IllegalStateException()),
    APP_NOT_AUTHENTICATED("Authenticate with backend first", IllegalStateException()),
    NO_IMAGE("No Image", IllegalStateException());

    val code: String
        get() = this.ordinal.toString()
}
