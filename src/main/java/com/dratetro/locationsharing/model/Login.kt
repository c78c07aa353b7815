/*
 * Builds one sign-in request from a username and password, sends it through the shared
 * LocationSharing instance, and passes the first login entry of the reply to the caller's
 * onSuccess. ApiLoginRequest supplies the method name and request body, and LoginUnpacker::class
 * is sent along with it. A completed response of that type is read for the entry that carries the
 * token. Failures go to the optional onError callback.
 */
package com.dratetro.locationsharing.model

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted
import com.dratetro.locationsharing.utils.RequestBuilder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * This endpoint lets the user sign in.
 *
 * It requires the username and password of an existing account.
 *
 */
public object Login {
    /**
     * This endpoint lets the user sign in.
     *
     * It requires the username and password of an existing account.
     *
     */
    public fun api(
        username: String,
        password: String,
        onSuccess: (ApiLoginResponse) -> Unit,
        onError: ((UnifiedResponseModel?, Int, String) -> Unit)? = null
    ) {
        // Both checks throw IllegalArgumentException before any request is built. A string of
        // spaces such as " " still passes.
        require(username.length > 0) { "The 'username' must not be empty." }
        require(password.length > 0) { "The 'password' must not be empty." }
        val request = RequestBuilder().apply {
            add(RawApiRequest(ApiLoginRequest(username, password), LoginUnpacker::class))
        }.build()
        LocationSharing.instance.sendUnifiedApiRequest(request, object : UnifiedRequestCompleted() {
            override fun onRequestCompleted(response: UnifiedResponseModel) {
                when {
                    // A completed response of any other type matches no branch and is dropped
                    // without a callback.
                    response is LoginUnpacker -> {
                        // If the list is null or empty, or its first entry is null, neither
                        // onSuccess nor onError is called.
                        response.Login?.first()?.also {
                            onSuccess(it)
                        }
                    }
                }
            }

            override fun onRequestFailed(
                parsedResponse: UnifiedResponseModel?,
                responseCode: Int,
                responseMessage: String
            ) {
                // When onError is null, the failure is dropped.
                onError?.invoke(parsedResponse, responseCode, responseMessage)
            }
        })
    }
    /**
     * Unpacks responses for `Login`.
     */
    @Serializable
    public data class LoginUnpacker(
        val Login: List<ApiLoginResponse?>?
    ) : UnifiedResponseModel {
        /**
         * Returns true when the list has at least one element, even if that element is null.
         */
        override fun isSuccessful(): Boolean = !(this.Login.isNullOrEmpty())
    }
    /**
     * The request data class for `Login`.
     */
    @Serializable
    public data class ApiLoginRequest(
        val username: String,
        val password: String
    ) : JsonSerializable() {
        override fun getMethodName(): String = "Login"
        /**
         * linkedMapOf keeps username before password in the body.
         */
        override fun getAsJsonString(): Map<String, String?> = linkedMapOf(
            "username" to this.username,
            "password" to this.password
        )
        /**
         * Each value becomes a JSON primitive, giving an object shaped like
         * {"username":"a","password":"b"}. The destructured key is not used.
         */
        override fun getAsJsCompatibleJsonString(): JsonElement = JsonObject(this.getAsJsonString().mapValues { (key, value) -> JsonPrimitive(value) })
    }
    /**
     * The responce of `api Login`.
     *
     * @property userToken The token returned by a successful login.
     */
    @Serializable
    public data class ApiLoginResponse(
        public val userToken: String?
    ) : UnifiedResponseModel, ResponseModel {
        /**
         * A token made only of whitespace counts as unsuccessful, the same as a null token.
         */
        override fun isSuccessful(): Boolean = !(this.userToken == null || this.userToken.isBlank())
    }
}
