/*
 * Revokes a user's access to an asset, named by its alias, as a lockable job: execute runs create,
 * which marks the job unready, sends one unshare request through API and, in either callback,
 * marks it ready again before passing the outcome to onAssetUnshared or onError.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.UnshareAssetRequest
import com.dratetro.locationsharing.model.asset.responses.UnshareAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class UnshareAsset(
    val assetAlias: String,
    val username: String
) : LockableJob() {

    fun create() {
        setUnready()
        val model = createBaseModel()
        model.addApiMethod(UnshareAssetRequest(assetAlias, username))
        API<UnshareAssetUnpacker>().request(model, UnshareAssetUnpacker::class, object : RequestCompleted<UnshareAssetUnpacker>() {
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // Only a nonzero code is logged; onError runs for every failure.
                if (responseCode != 0) println("Failed unsharing an asset with code: $responseCode and message: $responseMessage")
                onError(responseMessage)
            }

            override fun onRequestCompleted(response: UnshareAssetUnpacker) {
                setReady()
                // A null response or unshareAsset list calls no callback at all; otherwise only
                // the first element is reported.
                response.response?.unshareAsset?.let {
                    onAssetUnshared(it[0])
                }
            }
        })
    }

    abstract fun onAssetUnshared(shared: Boolean)
    abstract fun onError(msg: String)

    override fun execute() {
        create()
    }

    /**
     * Overridable within the module to send the request with another model.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

}
