/*
 * Loads AR reference images for one building floor. The init block builds a single raw request and
 * sends it through LocationSharing.instance, so creating the object is what starts the load. The
 * reply is read as LoadARReferenceImagesBody and flattened to a non-null nested list for
 * onSuccess. Failures pass the code and message to onError unchanged.
 */
package com.dratetro.locationsharing.ar

import com.dratetro.locationsharing.LocationSharing
import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.ar.requests.LoadARReferenceImages
import com.dratetro.locationsharing.model.ar.responses.ARReferenceImage
import com.dratetro.locationsharing.model.ar.responses.LoadARReferenceImagesBody
import com.dratetro.locationsharing.model.ar.responses.LoadARReferenceImagesUnpacker
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.networking.UnifiedRequestCompleted
import com.dratetro.locationsharing.utils.RequestBuilder

class LoadARReferenceImage(
    val buildingId: Int,
    val floor: Int,
    onSuccess: (response: List<List<ARReferenceImage>>) -> Unit,
    onError: (responseCode: Int, responseMessage: String) -> Unit
) {

    /**
     * No method needs to be called after construction, and each new instance sends its own
     * request.
     */
    init {
        val requestBuilder = RequestBuilder()
        requestBuilder.add(
            RawApiRequest(
                json = LoadARReferenceImages(buildingId = buildingId, floor = floor),
                responseModel = LoadARReferenceImagesBody::class
            )
        )
        LocationSharing.instance.sendUnifiedApiRequest(
            requestBuilder.build(),
            object : UnifiedRequestCompleted() {
                override fun onRequestCompleted(response: UnifiedResponseModel) {
                    val unpacker = response as LoadARReferenceImagesBody
                    println(unpacker)
                    // A null outer list becomes empty, null inner lists are dropped and nulls
                    // inside each list are removed, so [[a, null], null] becomes [[a]].
                    val images: List<List<ARReferenceImage>> = unpacker.loadARReferenceImages.orEmpty().filterNotNull().map { it.filterNotNull() }
                    onSuccess(images)
                }

                override fun onRequestFailed(
                    parsedResponse: UnifiedResponseModel?,
                    responseCode: Int,
                    responseMessage: String
                ) {
                    onError(responseCode, responseMessage)
                }
            }
        )
    }
}
