/*
 * Creates an asset from an alias and a name, as a job. Both execute and create send one
 * CreateAssetRequest on a fresh BaseModel and mark the job unready until a callback arrives. On
 * success, the alias returned by the server replaces assetAlias before onAssetCreated receives it.
 * On failure, nonzero codes are logged and onError gets the message.
 */
package com.dratetro.locationsharing.asset

import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.asset.requests.CreateAssetRequest
import com.dratetro.locationsharing.model.asset.responses.CreateAssetUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

@Serializable
abstract class CreateAsset(
    var assetAlias: String,
    val assetName: String
) : LockableJob() {

    override fun execute() {
        create()
    }

    fun create() {
        setUnready()
        val baseModel = createBaseModel()
        baseModel.addApiMethod(CreateAssetRequest(assetAlias, assetName))
        API<CreateAssetUnpacker>().request(baseModel, CreateAssetUnpacker::class, object : RequestCompleted<CreateAssetUnpacker>() {

            override fun onRequestCompleted(response: CreateAssetUnpacker) {
                setReady()
                // The !! requires a response holding a non-empty list with a non-null first alias;
                // otherwise this line throws before onAssetCreated runs.
                assetAlias = response.response?.createAsset?.get(0)!!
                onAssetCreated(assetAlias)
            }

            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                setReady()
                if (responseCode != 0) {
                    println("Failed creating asset with code: $responseCode and message: $responseMessage")
                }
                onError(responseMessage)
            }
        })
    }

    abstract fun onAssetCreated(asset: String)

    abstract fun onError(msg: String)

    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }
}
