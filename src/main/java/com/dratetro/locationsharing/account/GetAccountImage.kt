/*
 * Fetches one account's image as a job. Both execute and create send a GetAccountImageRequest for
 * accountId on a fresh BaseModel, and the reply arrives through an anonymous RequestCompleted. The
 * job is marked unready before sending and ready again in either callback, before any subclass
 * hook runs. Subclasses get the first returned image through onGetAccountImage, or the failure
 * message through onError.
 */
package com.dratetro.locationsharing.account

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.account.requests.GetAccountImageRequest
import com.dratetro.locationsharing.model.account.responses.AccountImage
import com.dratetro.locationsharing.model.account.responses.GetAccountImageUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class GetAccountImage(private val accountId: Int) : LockableJob() {

    override fun execute() {
        create()
    }

    fun create() {
        setUnready()
        val baseModel = createBaseModel()
        baseModel.addApiMethod(GetAccountImageRequest(accountId))

        API<GetAccountImageUnpacker>().request(baseModel, GetAccountImageUnpacker::class, object : RequestCompleted<GetAccountImageUnpacker>() {
            override fun onRequestCompleted(response: GetAccountImageUnpacker) {
                setReady()
                // Only the first image is used. A null response, a null list or an empty list
                // leaves this null, and then neither onGetAccountImage nor onError is called.
                val accountImage = response.response?.getAccountImage?.firstOrNull()
                if (accountImage != null) {
                    onGetAccountImage(accountImage)
                }
            }

            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // A code of 0 is not logged, but onError still receives the message.
                if (responseCode != 0) {
                    println("Failed getting account image with code: $responseCode and message: $responseMessage")
                }
                onError(responseMessage)
            }
        })
    }

    abstract fun onGetAccountImage(image: AccountImage)

    abstract fun onError(msg: String)

    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }
}
