/*
 * Batches several API method calls into one JSON POST and splits the reply back into per-method
 * results. request records each method name with its response model class, adds the method to a
 * shared batch model, then starts run on a new thread. run serializes the batch, posts it, and
 * passes the connection to the success or error handler by status code. Transport exceptions map
 * to fixed codes. Every outcome reaches the caller through the single UnifiedRequestCompleted
 * callback, on that background thread.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.responses.ApiError
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.model.unified.MultiUnpacker
import kotlinx.serialization.SerializationException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.concurrent.thread
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.serializer

/**
 * Internal class to execute unified API requests.
 *
 * This class is used to group multiple calls into a single request and demultiplex the response.
 * It encapsulates the HTTP connection logic, whether the response be data objects or error message(s).
 */
internal class UnifiedApi : Runnable {

    /**
     * Strict batch that accumulates each method passed to request; run serializes it once into the
     * request body.
     */
    private val batchModel = BaseModel(strict = true)

    /**
     * Method name paired with the model class that decodes its part of the reply, in the order
     * request received them; null until request runs.
     */
    var responseModels: MutableList<Pair<String, KClass<UnifiedResponseModel>>>? = null
    var onComplete: UnifiedRequestCompleted? = null

    private fun handleErrorResponse(connection: HttpURLConnection) {
        // With no error stream the HTTP status is used; a body that fails to decode throws out to
        // run's handler, which reports code 500.
        val errorResponse = connection.errorStream?.let { stream ->
            API.json.decodeFromStream<ApiError>(stream)
        }
        onComplete?.onRequestFailed(
            parsedResponse = null,
            responseCode = errorResponse?.code ?: connection.responseCode,
            responseMessage = errorResponse?.message ?: "Unknown error"
        )
    }

    private fun handleSuccessResponse(connection: HttpURLConnection) {
        runCatching {
            // Decodes the whole reply once; any exception from here to the end of the loop is
            // caught below, so run's handler never sees it.
            val weatherResponse = API.json.decodeFromStream<MultiUnpacker>(connection.inputStream)
            responseModels?.forEach { (method, model) ->
                val responseTag = method.takeIf { weatherResponse.response?.containsKey(it) == true }
                val jsonElement = responseTag?.let { weatherResponse.response?.getValue(it) }

                if (null != jsonElement && null != responseTag) {
                    onComplete?.also { requestCompleted ->
                        requestCompleted.onRequestCompleted(
                            API.json.decodeFromString(
                                deserializer = model.serializer(),
                                string = "{ \"${responseTag}\" : ${jsonElement.toString()} }"
                            )
                        )
                    }
                } else {
                    // Each missing method is reported on its own, so one batch can yield both
                    // completed and failed callbacks; the reply's code and message are used, else
                    // 601 and a fixed text.
                    onComplete?.also { requestFailed ->
                        requestFailed.onRequestFailed(
                            parsedResponse = null,
                            responseCode = weatherResponse.code ?: 601,
                            responseMessage = weatherResponse.errorMessage ?: "API did not provide any error message"
                        )
                    }
                }
            }
        }.onFailure {
            // SerializationException gets 600; any other throwable, including one thrown by a
            // callback, gets 400 with its message.
            when (it) {
                is SerializationException -> {
                    onComplete?.onRequestFailed(null, responseCode = 600, "JSON response formatting error")
                }

                else -> {
                    onComplete?.onRequestFailed(null, responseCode = 400, responseMessage = it.message ?: it.toString())
                }
            }
        }
    }

    /**
     * Execute the unified API request.
     *
     * @param requests The request data.
     * @param onComplete The callback to be executed when the request is completed.
     */
    @Suppress("UNCHECKED_CAST")
    fun request(vararg requests: RawApiRequest, onComplete: UnifiedRequestCompleted) {
        this.responseModels = mutableListOf()
        this.onComplete = onComplete

        requests.forEach { request ->
            (request.json.also {
                batchModel.addApiMethod(it)
            }).also {
                // The unchecked cast lets handleSuccessResponse call model.serializer() for each
                // reply part.
                this.responseModels!!.add(it.getMethodName() to request.responseModel as KClass<UnifiedResponseModel>)
            }
        }

        // request returns at once; run, and so every callback, executes on this new thread.
        thread {
            run()
        }
    }

    override fun run() {
        val jsonString = batchModel.toJsonString()
        runCatching {
            val connection = URL(LocationSharing.configuration.apiClient.apiUri).openConnection() as HttpURLConnection

            connection.apply {
                doOutput = true
                requestMethod = "POST"
                connectTimeout = 1.toDuration(DurationUnit.MINUTES).toInt(DurationUnit.MILLISECONDS)
                readTimeout = 1.toDuration(DurationUnit.MINUTES).toInt(DurationUnit.MILLISECONDS)
            }

            try {
                connection.apply {
                    "$jsonString".toByteArray().also { byteArray ->
                        setFixedLengthStreamingMode(byteArray.size)
                        outputStream.write(byteArray)
                        outputStream.flush()
                    }
                    // Reading responseCode completes the exchange; 200 to 206 counts as success.
                    val responseCode = responseCode
                    if (responseCode in 200..206) {
                        handleSuccessResponse(this)
                    } else {
                        handleErrorResponse(this)
                    }
                }
            } finally {
                // Runs even when a handler throws, so the connection is released before the
                // failure handler reports.
                connection.disconnect()
            }
        }.onFailure {
            // SSLPeerUnverifiedException is an SSLException, so it must stay above it or it would
            // map to 503.
            val code = when (it) {
                is MalformedURLException -> 421
                is SocketTimeoutException -> 408
                is UnknownHostException -> 408
                is SSLPeerUnverifiedException -> 412
                is SSLException -> 503
                else -> 500
            }
            this.onComplete?.onRequestFailed(
                parsedResponse = null,
                responseCode = code,
                responseMessage = it.message ?: it.toString()
            )
        }
    }

}
