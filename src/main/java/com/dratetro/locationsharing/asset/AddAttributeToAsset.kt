/*
 * Adds a named attribute with a value to the asset identified by assetAlias, as a job. Both
 * execute and create send one AddAttributeToAssetRequest on a fresh BaseModel. The job is marked
 * unready before sending and ready again in either callback, before any subclass hook runs. The
 * server's Boolean answer goes to onAttributeAdded, while failures log nonzero codes and pass the
 * message to onError.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.AddAttributeToAssetRequest
import com.dratetro.locationsharing.model.asset.responses.AddAttributeToAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class AddAttributeToAsset(
    val assetAlias: String,
    val attributeName: String,
    val attributeValue: String
) : LockableJob() {

    override fun execute() {
        create()
    }

    fun create() {
        setUnready()
        val baseModel = createBaseModel()
        val apiMethod = AddAttributeToAssetRequest(assetAlias, attributeName, attributeValue)
        baseModel.addApiMethod(apiMethod)

        API<AddAttributeToAssetUnpacker>().request(baseModel, AddAttributeToAssetUnpacker::class, object : RequestCompleted<AddAttributeToAssetUnpacker>() {
            override fun onRequestCompleted(response: AddAttributeToAssetUnpacker) {
                setReady()
                // The safe calls cover a missing response or list, but get(0) needs at least one
                // element. If the first element is null, no hook is called.
                val added = response.response?.addAttributeToAsset?.get(0)
                if (added != null) {
                    onAttributeAdded(added)
                }
            }

            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                if (responseCode != 0) {
                    println("Failed adding attribute to asset with code: $responseCode and message: $responseMessage")
                }
                onError(responseMessage)
            }
        })
    }

    abstract fun onAttributeAdded(added: Boolean)

    abstract fun onError(msg: String)

    /**
     * Subclasses within the module can override this to supply a different BaseModel.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }
}
