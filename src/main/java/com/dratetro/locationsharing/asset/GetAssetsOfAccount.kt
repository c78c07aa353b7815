/*
 * Fetches the assets of the account as a lockable job. execute calls create, which marks the job
 * unready, adds a single request to a base model and sends it through API. Either callback first
 * marks the job ready again and then reports to the subclass: the first result set goes to
 * onAccountRetrieved, and a failure message goes to onError.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.GetAssetsOfAccountRequest
import com.dratetro.locationsharing.model.asset.responses.Asset
import com.dratetro.locationsharing.model.asset.responses.GetAssetsOfAccountUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class GetAssetsOfAccount : LockableJob() {

    fun create() {
        this.setUnready()
        val model = this.createBaseModel()
        model.addApiMethod(GetAssetsOfAccountRequest(null))
        API<GetAssetsOfAccountUnpacker>().request(model, GetAssetsOfAccountUnpacker::class, object : RequestCompleted<GetAssetsOfAccountUnpacker>() {
            override fun onRequestCompleted(response: GetAssetsOfAccountUnpacker) {
                setReady()
                // firstOrNull makes an empty list arrive as null, just like a missing response,
                // instead of throwing.
                onAccountRetrieved(response.response?.getAssetsOfAccount?.firstOrNull())
            }

            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // A code of 0 suppresses the log line only; onError still runs.
                if (responseCode != 0) {
                    println("Failed getting asset with code: $responseCode and message: $responseMessage")
                }
                this@GetAssetsOfAccount.onError(responseMessage)
            }
        })
    }

    /**
     * This is an overridable hook for the model the request is added to.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

    /**
     * This receives null for an empty or missing result, otherwise the first entry.
     */
    abstract fun onAccountRetrieved(assets: Array<Asset>?)

    abstract fun onError(msg: String)

    override fun execute() {
        this.create()
    }
}
