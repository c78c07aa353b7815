/*
 * Retrofit service declaring two POST calls to the same endpoint with identical JSON headers. Both
 * send the request body as JSON; one converts the reply into a StrictResponse, the other hands
 * back the raw body.
 */
package com.dratetro.app.android.dratetro.core.networking;

import androidx.annotation.Keep;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Internal interface for unifying the api access with Retrofit.
 */
@Keep
interface API {

    @POST("unified.php")
    @Headers({"Content-Type: application/json", "Accept-Charset: UTF-8", "User-Agent: Dratetro Android App core "})
    Call<UnifiedBackendRequest.StrictResponse> call(@Body UnifiedBackendRequest jsonBody);

    /**
     * The raw variant suits callers that need the body without that conversion.
     */
    @POST("unified.php")
    @Headers({"Content-Type: application/json", "Accept-Charset: UTF-8", "User-Agent: Dratetro Android App core "})
    Call<ResponseBody> callRaw(@Body UnifiedBackendRequest jsonBody);
}
