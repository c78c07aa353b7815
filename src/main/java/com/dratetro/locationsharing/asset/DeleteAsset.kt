/*
 * Runs one delete-asset request as a lockable job: execute calls create, which marks the job
 * unready, adds a single delete request for assetAlias to a base model and sends it through API.
 * Both network callbacks mark the job ready again before handing the outcome to the subclass,
 * through onAssetDeleted on success or onError on failure.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.DeleteAssetRequest
import com.dratetro.locationsharing.model.asset.responses.DeleteAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class DeleteAsset(var assetAlias: String) : LockableJob() {
    
    fun create() {
        setUnready()
        val model = this.createBaseModel()
        model.addApiMethod(DeleteAssetRequest(this.assetAlias))
        // Both paths in this anonymous RequestCompleted call setReady first, so the job is already
        // ready when the subclass callbacks run.
        API<DeleteAssetUnpacker>().request(model, DeleteAssetUnpacker::class, object : RequestCompleted<DeleteAssetUnpacker>() {
            override fun onRequestCompleted(response: DeleteAssetUnpacker) {
                setReady()
                // Only the first element of deleteAsset is reported, paired with the alias this
                // job was built with.
                onAssetDeleted(assetAlias, response.response?.deleteAsset?.get(0)!!)
            }
            
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // A code of 0 skips the log line, but onError still receives the message.
                if (responseCode != 0) {
                    println("Failed deleting asset with code: $responseCode and message: $responseMessage")
                }
                this@DeleteAsset.onError(responseMessage)
            }
        })
    }
    
    /**
     * This hook is open so subclasses can supply the model that the request is added to.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }
    
    abstract fun onAssetDeleted(asset: String, success: Boolean)
    
    abstract fun onError(msg: String)
    
    override fun execute() {
        this.create()
    }
}
