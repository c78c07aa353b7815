/*
 * Sends one POST request carrying a model's JSON to the configured API address and turns the reply
 * into callbacks. request stores the model, the expected response class and the callback, then
 * hands run to the worker's foreground pool. run writes the body, reads the status and routes to
 * the success or error handler, and maps transport exceptions to HTTP-like codes. Each outcome
 * reaches the caller through onRequestCompleted or onRequestFailed on the pool thread rather than
 * through a return value.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.responses.ApiError
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.google.gson.JsonSyntaxException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.serializer

open class API<T : ResponseModel> : Runnable {
    private lateinit var targetLayout: KClass<T>
    private lateinit var requestCompleted: RequestCompleted<T>
    protected lateinit var model: BaseModel

    companion object {
        /**
         * Shared decoder: unknown keys are skipped, and with coerceInputValues a null or unknown
         * value for a non-nullable field that has a default falls back to that default.
         */
        internal val json: Json =
            Json {
                allowSpecialFloatingPointValues = true
                isLenient = true
                prettyPrint = false
                encodeDefaults = true
                ignoreUnknownKeys = true
                coerceInputValues = true
                explicitNulls = false
            }
    }

    /**
     * Uses the ApiError in the error body when one exists and parses; otherwise runCatching
     * swallows the parse failure and the HTTP status and "Unknown error" are used, so a 404 with
     * an HTML body reports 404, "Unknown error".
     */
    private fun handleErrorResponse(connection: HttpURLConnection) {
        val e =
            connection.errorStream?.let {
                runCatching { json.decodeFromStream<ApiError>(it) }.getOrNull()
            }
        val code = e?.code ?: connection.responseCode
        val message = e?.message ?: "Unknown error"
        requestCompleted.onRequestFailed(null, code, message)
    }

    /**
     * Decodes the body into the class given to request; a decoded model whose isSuccessful is
     * false is still reported as a failure with code 400.
     */
    private fun handleSuccessResponse(connection: HttpURLConnection) {
        // Set just before handing the result to the caller, so that an exception thrown from
        // inside onRequestCompleted and caught by the last two clauses does not produce a second,
        // failure callback for the same request.
        var delivered = false
        try {
            val parsed: T =
                json.decodeFromStream(
                    deserializer = targetLayout.serializer(),
                    stream = connection.inputStream,
                )
            if (parsed.isSuccessful()) {
                delivered = true
                requestCompleted.onRequestCompleted(parsed)
            } else {
                requestCompleted.onRequestFailed(
                    ApiError(400, ""),
                    400,
                    "Network ok, but success : false",
                )
            }
        } catch (e: JsonSyntaxException) {
            requestCompleted.onRequestFailed(null, 600, "JSON response formatting error")
        } catch (e: MissingFieldException) {
            // Caught ahead of SerializationException, its supertype, so missing fields keep their
            // own 601 code.
            requestCompleted.onRequestFailed(null, 601, "JSON response is missing fields: $e")
        } catch (e: SerializationException) {
            if (!delivered) requestCompleted.onRequestFailed(null, 600, "JSON response formatting error")
        } catch (t: Throwable) {
            if (!delivered) requestCompleted.onRequestFailed(null, 400, t.message ?: t.toString())
        }
    }

    fun request(
        model: BaseModel,
        returnType: KClass<T>,
        resultCallback: RequestCompleted<T>,
    ) {
        this.requestCompleted = resultCallback
        this.model = model
        this.targetLayout = returnType
        // Runs asynchronously: request returns at once and the callback fires later on a pool
        // thread.
        LocationSharing.activeWorker.foregroundPool.execute { run() }
    }

    /**
     * Reads the lateinit fields set by request; model is used before the try, so running an
     * instance that never went through request throws instead of reporting a failure.
     */
    override fun run() {
        val postParameters = model.toJsonString()
        try {
            var connection: HttpURLConnection?
            val url = URL(LocationSharing.configuration.apiClient.apiUri)
            connection =
                url.openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.requestMethod = "POST"
            // One minute converts to 60000 ms, used for both connecting and reading.
            val timeout = 1.minutes.toInt(DurationUnit.MILLISECONDS)
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            try {
                val body = postParameters.toByteArray(Charsets.UTF_8)
                // Declares the exact byte length before the output stream is opened, as
                // HttpURLConnection requires, so the body goes out with a fixed Content-Length
                // instead of being buffered.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.write(body)
                connection.outputStream.flush()
                val statusCode: Int = connection.responseCode
                // Only 200 through 206 count as success; a 304 or 404 goes to the error handler.
                if (statusCode in 200..206) {
                    handleSuccessResponse(connection)
                } else {
                    handleErrorResponse(connection)
                }
            } finally {
                // Runs on every path out of the inner block, including exceptions that then reach
                // the outer catch.
                connection.disconnect()
            }
        } catch (e: Throwable) {
            // Map transport failures to HTTP-like status codes
            val code =
                when (e) {
                    is MalformedURLException -> 421
                    is SSLPeerUnverifiedException -> 412
                    is SSLException -> 503
                    is SocketTimeoutException, is UnknownHostException -> 408
                    else -> 500
                }
            // SSLPeerUnverifiedException is tested before its supertype SSLException, so an
            // unverified peer gives 412 while other TLS errors give 503; an exception without a
            // message falls back to its toString.
            requestCompleted.onRequestFailed(
                null,
                code,
                e.message ?: e.toString(),
            )
        }
    }
}
