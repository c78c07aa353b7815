/*
 * Shares a device position with the server as a repeatable job and withdraws the share again by
 * alias. execute() checks validTill and either calls share() or removes the job from
 * ClientConfiguration.jobs. share() sends the abstract position and keeps the alias the server
 * returns, which unshare() needs. Each request leaves the job unready until its callback sets it
 * ready.
 */
package com.dratetro.locationsharing.sharing

import com.dratetro.base.data.Location
import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.Properties
import com.dratetro.locationsharing.model.ShareLocation
import com.dratetro.locationsharing.model.ShareProperties
import com.dratetro.locationsharing.model.UnshareLocation
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.ShareLocationUnpacker
import com.dratetro.locationsharing.model.responses.UnshareLocationUnpacker
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import com.dratetro.locationsharing.utils.Delay
import com.dratetro.locationsharing.utils.DelayedWork
import io.fluidsonic.time.durationUntil
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
abstract class SharedShare(
    var alias: String?,
    val validTill: Instant?,
    val buildingId: Int?,
    val floor: Int?,
    var forceRecreate: Boolean?
): LockableJob() {

    /**
     * Builds the job from stored ShareProperties, the inverse of toProperties(), so a saved share
     * keeps its last alias and forceRecreate flag.
     */
    constructor(shareProperties: ShareProperties): this(
        alias = shareProperties.alias,
        validTill = shareProperties.validTill,
        buildingId = shareProperties.buildingId,
        floor = shareProperties.floor,
        forceRecreate = shareProperties.forceRecreate
    )

    abstract val position: Location?

    internal fun share() {
        // The job stays unready while a request is in flight. It is set ready again on success, or
        // after a delay on failure. Without a position nothing is sent and the job stays ready.
        position?.let { receivedPosition ->
            setUnready()
            val model = createBaseModel()
            // validForMinutes is the whole minutes from now to validTill, rounded toward zero: 10
            // min 30 s left gives 10. With no validTill it is sent as null.
            model.addApiMethod(ShareLocation(
                validForMinutes = validTill?.let { Clock.System.now().durationUntil(it).inWholeMinutes.toInt() },
                lat = receivedPosition.latitude,
                lon = receivedPosition.longitude,
                floor = receivedPosition.floor,
                alias = alias,
                building_id = buildingId,
                forceRecreate = forceRecreate
            ))
            API<ShareLocationUnpacker>().request(
                model = model,
                returnType = ShareLocationUnpacker::class,
                resultCallback = object : RequestCompleted<ShareLocationUnpacker>() {
                    override fun onRequestCompleted(response: ShareLocationUnpacker) {
                        // Only requests up to the first success carry the caller's forceRecreate,
                        // and later shares send false. The alias below is taken from the first
                        // ShareLocation entry and becomes null if the response has none.
                        forceRecreate = false
                        setReady()

                        //saving the alias so we can stop sharing this location
                        alias = response.response?.ShareLocation?.firstOrNull()?.alias
                    }

                    override fun onRequestFailed(
                        parsedResponse: ResponseModel?,
                        responseCode: Int,
                        responseMessage: String
                    ) {
                        // On failure the job is made ready only after
                        // ClientConfiguration.reShareLocationDelay, which spaces out retries.
                        // Alias and forceRecreate are left unchanged, so the next attempt resends
                        // them.
                        Delay().runDelayed(ClientConfiguration.reShareLocationDelay.toInt(), object : DelayedWork() {
                            override fun run() {
                                setReady()
                            }
                        })

                        // A responseCode of 0 is not logged; any other code prints the request
                        // JSON and the error.
                        if(responseCode != 0){
                            println("Request:: ${model.toJsonString()}")
                            println("Failed sharing location with code: ${responseCode} and message: ${responseMessage}")
                        }
                    }
                }
            )
        }
    }

    /**
     * Needs an alias from a successful share or from stored properties. Without one nothing is
     * sent, the ready state is left as is, and a message is printed.
     */
    internal fun unshare() {
        alias?.let {
            setUnready()
            // Built with BaseModel(true) directly, so an override of createBaseModel() changes
            // share() requests but not this one.
            val model = BaseModel(true)
            model.addApiMethod(UnshareLocation(it))
            API<UnshareLocationUnpacker>().request(
                model = model,
                returnType = UnshareLocationUnpacker::class,
                resultCallback = object : RequestCompleted<UnshareLocationUnpacker>() {
                    override fun onRequestCompleted(response: UnshareLocationUnpacker) {
                        setReady()
                    }

                    override fun onRequestFailed(
                        parsedResponse: ResponseModel?,
                        responseCode: Int,
                        responseMessage: String
                    ) {
                        // Unlike a failed share, a failed unshare sets the job ready at once, with
                        // no delay.
                        setReady()

                        if(responseCode != 0){
                            println("Failed unsharing a location with code: ${responseCode} and message: ${responseMessage}")
                        }
                    }
                }
            )
        } ?: println("Cannot unshare, No Alias defined")
    }

    override fun execute() {
        //Before sharing we check if the share is still valid.
        val now = Clock.System.now()
        // The check is inclusive, so a share is still sent at exactly validTill. A null validTill
        // never expires, as in ShareService.
        if(now <= (validTill ?: Instant.DISTANT_FUTURE)) {
            share()
        }else {
            // An expired share is dropped from ClientConfiguration.jobs and no request is sent.
            // equals() decides which entry is removed.
            ClientConfiguration.jobs.remove(this)
        }
    }

    override fun toProperties(): Properties? {
        return ShareProperties(
            alias = alias,
            validTill = validTill,
            buildingId = buildingId,
            floor = floor,
            forceRecreate = forceRecreate
        )
    }

    /**
     * Overridable hook for the model of each share request; the base version only creates
     * BaseModel(true).
     */
    internal open fun createBaseModel(): BaseModel {
        val model = BaseModel(true)

        return model
    }

    override fun hashCode(): Int {
        // The alias is replaced after the first share, so the hash must not depend on it.
        return 0
    }

    /**
     * Instances of any SharedShare subclasses are equal when their aliases match, including when
     * both aliases are null.
     */
    override fun equals(other: Any?): Boolean {
        return (other is SharedShare && alias == other.alias)
    }
}
