/*
 * Fetches the audio asset URI for a guide room as a suspending call. It validates both IDs, builds
 * one raw API request paired with its unpacker type, sends it through the shared LocationSharing
 * instance, and turns the callback into a coroutine result. An unpacker response resumes with the
 * first URI's value when it is a String, and with null otherwise. Any other response, or a failed
 * request, cancels the coroutine instead of returning.
 */
package com.dratetro.locationsharing

import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.model.room.audio.requests.GetRoomAudioAssetRequest
import com.dratetro.locationsharing.model.room.audio.responses.GetRoomAudioAssetUnpacker
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted
import com.dratetro.locationsharing.utils.RequestBuilder

import java.util.NoSuchElementException
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

object RoomAudio {

    /**
     * Get the audio to a particular guide room.
     * @param guideID Identifier of the destination guide
     * @param roomID Identifier to the region or room
     */
    suspend fun get(guideID: Int, roomID: Int): String? = suspendCancellableCoroutine { continuation ->
        if (guideID <= 0) {
            // Both checks run before any request is built, so get(0, 5) fails on the guide ID and
            // get(3, -1) fails on the room ID without touching the network.
            throw IllegalArgumentException("The Guide ID must be positive")
        } else if (roomID <= 0) {
            throw IllegalArgumentException("The Room ID must be positive")
        }

        val request = GetRoomAudioAssetRequest(
            guideID = guideID,
            roomID = roomID,
        )

        val configurations = RequestBuilder().apply {
            add(RawApiRequest(request, GetRoomAudioAssetUnpacker::class))
        }.build()

        // Depends on a LocationSharing already being constructed, since instance is lateinit.
        LocationSharing.instance.sendUnifiedApiRequest(configurations, object : UnifiedRequestCompleted() {
            override fun onRequestCompleted(response: UnifiedResponseModel) {
                when (response) {
                    is GetRoomAudioAssetUnpacker -> {
                        // Yields null when the list is null or empty, or when the first value is
                        // not a String; as? returns null instead of throwing.
                        continuation.resume(response.audioAssetUris?.firstOrNull()?.value as? String)
                    }

                    else -> {
                        // The caller's suspension ends with a CancellationException whose cause is
                        // NoSuchElementException, not with a null result.
                        continuation.cancel(
                            CancellationException(
                                "No proper API response",
                                NoSuchElementException("No proper API response")
                            )
                        )
                    }
                }
            }

            override fun onRequestFailed(parsedResponse: UnifiedResponseModel?, responseCode: Int, responseMessage: String) {
                // The server message becomes both the cancellation message and the cause's
                // message, whatever the response code.
                continuation.cancel(CancellationException(responseMessage, IllegalArgumentException(responseMessage)))
            }
        })
    }
}
