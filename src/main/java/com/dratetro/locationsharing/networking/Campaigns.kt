/*
 * Loads campaign definitions for one guide, optionally bounded by start and end instants, as a
 * lockable job. execute marks the job unready, sends a LoadCampaignDefinitionsRequest through a
 * new API instance, and marks it ready again in whichever callback fires. It then passes either
 * the campaign list to onCampaign or the failure message to onError, both supplied by subclasses.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.base.data.Campaign
import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.campaign.request.LoadCampaignDefinitionsRequest
import com.dratetro.locationsharing.model.worker.LockableJob
import kotlinx.datetime.Instant

abstract class Campaigns(
    private val guideID: Int,
    private val startDate: Instant? = null,
    private val endDate: Instant? = null,
) : LockableJob() {
    override fun execute() {
        // Stays unready until one of the callbacks below runs, which happens asynchronously after
        // execute returns.
        setUnready()

        val callback =
            object :
                RequestCompleted<com.dratetro.locationsharing.model.campaign.responses.LoadCampaignDefinitionUnpacker>() {
                override fun onRequestFailed(
                    parsedResponse: com.dratetro.locationsharing.model.responses.ResponseModel?,
                    responseCode: Int,
                    responseMessage: String,
                ) {
                    setReady()
                    // A code of 0 only skips the log line; onError is still called.
                    if (responseCode != 0) {
                        println("Failed getting Campaigns with code: $responseCode and message: $responseMessage → $parsedResponse")
                    }
                    onError(responseMessage)
                }

                override fun onRequestCompleted(
                    response: com.dratetro.locationsharing.model.campaign.responses.LoadCampaignDefinitionUnpacker,
                ) {
                    setReady()
                    println("Got it! $response")
                    // Takes only the first entry of LoadCampaignDefinitions and drops null
                    // campaigns; a null anywhere along the chain gives an empty list, so
                    // onCampaign is still called when nothing came back.
                    val r = (response.response?.LoadCampaignDefinitions?.firstOrNull()?.filterNotNull() ?: emptyList())
                    onCampaign(r)
                }
            }
        val baseModel = BaseModel(true)
        // Instants are sent in their ISO-8601 toString form, and a missing bound is passed as
        // null.
        baseModel.addApiMethod(
            LoadCampaignDefinitionsRequest(
                guideID,
                startDate?.toString(),
                endDate?.toString(),
            ),
        )
        API<com.dratetro.locationsharing.model.campaign.responses.LoadCampaignDefinitionUnpacker>().request(
            baseModel,
            com.dratetro.locationsharing.model.campaign.responses.LoadCampaignDefinitionUnpacker::class,
            callback,
        )
    }

    abstract fun onCampaign(campaign: List<Campaign>)

    abstract fun onError(msg: String)
}
