/*
 * Removes one named attribute from an asset as a lockable job. execute calls create, which marks
 * the job unready, adds the removal request to a base model and sends it through API. Both
 * callbacks mark the job ready before reporting. On success the first Boolean of the result goes
 * to onAttributeRemoved, and on failure the message goes to onError.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.RemoveAttributeFromAssetRequest
import com.dratetro.locationsharing.model.asset.responses.RemoveAttributeFromAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class RemoveAttributeFromAsset(val assetAlias: String, val attributeName: String) : LockableJob() {

    fun create() {
        this.setUnready()
        val model = this.createBaseModel()
        model.addApiMethod(RemoveAttributeFromAssetRequest(assetAlias, attributeName))
        API<RemoveAttributeFromAssetUnpacker>().request(model, RemoveAttributeFromAssetUnpacker::class, object : RequestCompleted<RemoveAttributeFromAssetUnpacker>() {
            override fun onRequestCompleted(response: RemoveAttributeFromAssetUnpacker) {
                setReady()
                // If response or removeAttributeFromAsset is null, no subclass callback fires at
                // all; the job just becomes ready again.
                response.response?.let {
                    it.removeAttributeFromAsset?.let {
                        // Here the inner it is the result list and shadows the outer response
                        // value. Only its first Boolean is reported.
                        onAttributeRemoved(it[0])
                    }
                }
            }
            
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // A code of 0 skips logging, but onError is still called.
                if (responseCode != 0) {
                    println("Failed removing attribute from asset with code: $responseCode and message: $responseMessage")
                }
                this@RemoveAttributeFromAsset.onError(responseMessage)
            }
        })
    }

    /**
     * Subclasses may override this to build a different model for the request.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

    abstract fun onAttributeRemoved(removed: Boolean)

    abstract fun onError(msg: String)

    override fun execute() {
        this.create()
    }
}
