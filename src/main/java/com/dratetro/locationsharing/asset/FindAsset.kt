/*
 * Runs one find-asset request as a lockable job, built from searchKey, latLon and radius. execute
 * calls create, which marks the job unready, adds the request to a base model and sends it through
 * API. Either callback marks the job ready again, then forwards the result to onAssetFound or the
 * message to onError, both of which subclasses implement.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.LatLon
import com.dratetro.locationsharing.model.asset.requests.FindAssetRequest
import com.dratetro.locationsharing.model.asset.responses.Asset
import com.dratetro.locationsharing.model.asset.responses.FindAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class FindAsset(val searchKey: String, val latLon: LatLon, val radius: Int) : LockableJob() {
    
    fun create() {
        this.setUnready()
        val model = this.createBaseModel()
        model.addApiMethod(FindAssetRequest(searchKey, latLon, radius))
        API<FindAssetUnpacker>().request(model, FindAssetUnpacker::class, object : RequestCompleted<FindAssetUnpacker>() {
            override fun onRequestCompleted(response: FindAssetUnpacker) {
                setReady()
                // The safe calls make a missing response or findAsset list arrive as null.
                // Otherwise the first element, itself an array of assets, is passed on.
                onAssetFound(response.response?.findAsset?.get(0))
            }
            
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // A code of 0 skips the log line, but onError is still called.
                if (responseCode != 0) {
                    println("Failed finding asset with code: $responseCode and message: $responseMessage")
                }
                this@FindAsset.onError(responseMessage)
            }
        })
    }
    
    /**
     * Subclasses may override this to change the model the request is added to.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }
    
    /**
     * This receives null when the response carried no findAsset data.
     */
    abstract fun onAssetFound(assets: Array<Asset>?)
    
    abstract fun onError(msg: String)
    
    override fun execute() {
        this.create()
    }
}
