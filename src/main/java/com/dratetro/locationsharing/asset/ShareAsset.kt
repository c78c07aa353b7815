/*
 * Shares an asset, named by its alias, with a user as a lockable job: execute runs create, which
 * marks the job unready, sends one share request through API and, in either callback, marks it
 * ready again before passing the outcome to the subclass's onAssetShared or onError.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.ShareAssetRequest
import com.dratetro.locationsharing.model.asset.responses.ShareAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class ShareAsset(
    val assetAlias: String,
    val username: String
) : LockableJob() {

    fun create() {
        setUnready()
        val model = createBaseModel()
        model.addApiMethod(ShareAssetRequest(assetAlias, username))
        API<ShareAssetUnpacker>().request(model, ShareAssetUnpacker::class, object : RequestCompleted<ShareAssetUnpacker>() {
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                // The log line is skipped when the code is 0, but onError is still called with the
                // message.
                if (responseCode != 0) println("Failed sharing asset with code: $responseCode and message: $responseMessage")
                onError(responseMessage)
            }

            override fun onRequestCompleted(response: ShareAssetUnpacker) {
                setReady()
                // If the response or its shareAsset list is null, neither onAssetShared nor
                // onError is called; otherwise only the first element is passed on.
                response.response?.shareAsset?.let {
                    onAssetShared(it[0])
                }
            }
        })
    }

    abstract fun onAssetShared(shared: Boolean)
    abstract fun onError(msg: String)

    override fun execute() {
        create()
    }

    /**
     * Subclasses in the same module can override this to supply a different model.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

}
