/*
 * Holds the API settings and the feature list.
 */
package com.dratetro.app.android.dratetro.core

@Deprecated("This should be dissolved into the 'CoreConfiguration'")
data class Configuration(
        val api: API,
        val features: List<Feature>
) {
    /**
     * Passes the six strings to API in the same order and collects the vararg features into a
     * list.
     */
    constructor(baseUrl: String, key: String, user: String, password: String, sharingUserToken: String, sharingSecret: String, vararg feature: Feature) : this(API(baseUrl, key, user, password, sharingUserToken, sharingSecret), listOfNotNull(*feature))
    /**
     * Same as above, but takes the features as a ready list.
     */
    constructor(baseUrl: String, key: String, user: String, password: String, sharingUserToken: String, sharingSecret: String, features: List<Feature>) : this(API(baseUrl, key, user, password, sharingUserToken, sharingSecret), features)
}
