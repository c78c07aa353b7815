/*
 * Fetches galleries for a campaign or a room, turning the callback from APITools into a suspending
 * coroutine result. A first request without a gallery id lists the galleries. Each listed gallery
 * is then requested again by its id, and deliverGalleries merges the fetched items into that
 * gallery. The get functions run these per-gallery requests one after another and flatten the
 * results into one sequence.
 */
package com.dratetro.locationsharing

import com.dratetro.locationsharing.model.RawApiRequest
import com.dratetro.locationsharing.model.gallery.requests.GetGalleriesByCampaignRequest
import com.dratetro.locationsharing.model.gallery.requests.GetGalleriesByRoomRequest
import com.dratetro.locationsharing.model.gallery.responses.Gallery
import com.dratetro.locationsharing.model.gallery.responses.GetGalleriesByCampaignBody
import com.dratetro.locationsharing.model.gallery.responses.GetGalleriesByRoomBody
import com.dratetro.locationsharing.model.gallery.responses.GetGalleriesUnpacker
import com.dratetro.locationsharing.model.responses.UnifiedResponseModel
import com.dratetro.locationsharing.networking.APITools
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object Galleries {
    /**
     * A response that is not a GetGalleriesUnpacker, or that has no galleries, resumes the caller
     * with an empty list; null groups are dropped before the groups are flattened.
     */
    private fun <T: UnifiedResponseModel>deliverGalleries(response: T, gallery: Gallery?, continuation: CancellableContinuation<in List<Gallery>>) {
        val galleryResponse = response as? GetGalleriesUnpacker
        val galleries =
            galleryResponse?.galleries ?: emptyList()
        // Replace the requested gallery's entry with the passed gallery carrying the fetched items
        val updatedGalleries = galleries.filterNotNull().flatten().map {
            if(gallery != null && it.gallery_id == gallery.gallery_id)
                gallery.copy(items = it.items)
            else
                it
        }
        continuation.resume(updatedGalleries)
    }

    /**
     * When a gallery is passed, its gallery_id goes into the request and its entry in the result
     * is replaced; with null, the id is sent as null and no entry is replaced.
     */
    suspend fun byCampaign(guideID: Int, campaignID: Int, gallery: Gallery? = null): Iterable<Gallery> =
        suspendCancellableCoroutine { continuation ->
            APITools.requestWithContinuationHandler(
                RawApiRequest(GetGalleriesByCampaignRequest(guideID, campaignID, gallery?.gallery_id), GetGalleriesByCampaignBody::class),
                continuation
            ) {
                deliverGalleries(it, gallery, continuation)
            }
        }

    suspend fun byRoom(guideID: Int, roomID: Int, gallery: Gallery? = null): Iterable<Gallery> =
        suspendCancellableCoroutine { continuation ->
            APITools.requestWithContinuationHandler(
                RawApiRequest(GetGalleriesByRoomRequest(guideID, roomID, gallery?.gallery_id), GetGalleriesByRoomBody::class),
                continuation
            ) {
                deliverGalleries(it, gallery, continuation)
            }
        }

    suspend fun getByCampaign(guideID: Int, campaignID: Int): Iterable<Gallery> {
        // Makes one listing call plus one call per listed gallery, awaited in turn: three
        // galleries mean four requests, and an empty listing gives an empty result.
        val galleries = byCampaign(guideID, campaignID).map { gallery ->
            byCampaign(guideID, campaignID, gallery)
        }

        return galleries.flatten()
    }

    suspend fun getByRoom(guideID: Int, roomID: Int): Iterable<Gallery> {
        // Uses the same two-stage fetch as getByCampaign, keyed by room instead of campaign.
        val galleries = byRoom(guideID, roomID).map { gallery ->
            byRoom(guideID, roomID, gallery)
        }

        return galleries.flatten()
    }
}
