/*
 * Follows a location shared under an alias through a chain of long-poll requests run as a
 * LockableJob. execute() starts update(). Each answer carrying a live location is passed to
 * onNewLocationAquired, and update() is then called again at once. The chain of direct calls stops
 * when sharing ends, a request fails, or unsubscribe() sets isUnsubscribed, after which callbacks
 * do nothing. Subclasses receive results only through the three abstract callbacks.
 */
package com.dratetro.locationsharing.subscription

import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.Properties
import com.dratetro.locationsharing.model.RequestSharedLocation
import com.dratetro.locationsharing.model.SubscriptionProperties
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.locationsharing.model.responses.RequestSharedLocationUnpacker
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import com.dratetro.locationsharing.utils.Delay
import com.dratetro.locationsharing.utils.DelayedWork
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
abstract class Subscription(
    val alias: String,
    val getAsset: Boolean = false,
    val locationType: LocationType
): LockableJob() {
    enum class LocationType {
        ASSET,
        USER
    }

    constructor(properties: SubscriptionProperties): this(
        alias = properties.alias,
        getAsset = properties.getAsset,
        locationType = properties.locationType
    )

    var lastResponse: RequestSharedLocationResponse? = null
    var firstRequest = true
    @Transient
    var isUnsubscribed: AtomicBoolean = atomic(false)
    private var lastUpdate: Long? = null
    val isSubscribed: Boolean get() = !isUnsubscribed.value
    @Transient
    var subscriptionManager: SubscriptionManager? = null

    abstract fun onNewLocationAquired(sharedLocation: RequestSharedLocationResponse)

    abstract fun onLocationSharingDidEnd(alias: String)

    abstract fun onLocationResolutionDidFail(errorCode: Int, msg: String)

    fun unsubscribe() {
        // The flag is set before removal from the manager, so responses still in flight see it and
        // are ignored.
        isUnsubscribed.lazySet(true)
        subscriptionManager?.remove(this)
    }

    internal fun update() {
        setUnready()
        val model = createBaseModel()
        // The third argument is false only on this object's first request and true afterwards,
        // because firstRequest is cleared right after.
        model.addApiMethod(RequestSharedLocation(alias, getAsset, !firstRequest))
        firstRequest = false
        API<RequestSharedLocationUnpacker>().request(
            model = model,
            returnType = RequestSharedLocationUnpacker::class,
            resultCallback = object : RequestCompleted<RequestSharedLocationUnpacker>() {
                override fun onRequestCompleted(response: RequestSharedLocationUnpacker) {
                    if (!isUnsubscribed.value) {
                        setReady()
                        // A long poll that timed out brings no location: poll again.
                        if (response.response?.RequestSharedLocation.isNullOrEmpty()) return update()
                        // Only the first entry is used, and it is always stored in lastResponse.
                        // It counts as live when remainingMinutes is above zero, with null read as
                        // 0, or when account is null. For example, 5 minutes left continues the
                        // loop, while 0 or null with an account set ends it through
                        // onLocationSharingDidEnd without another request.
                        response.response?.RequestSharedLocation?.get(0)
                            ?.also { lastResponse = it }
                            ?.takeIf { (it.remainingMinutes ?: 0) > 0 || it.account == null }?.let {
                                onNewLocationAquired(it)
                                update()
                            } ?: run { onLocationSharingDidEnd(alias) }
                    }
                }

                override fun onRequestFailed(
                    parsedResponse: ResponseModel?,
                    responseCode: Int,
                    responseMessage: String
                ) {
                    if (!isUnsubscribed.value) {
                        // A responseCode of 0 ends the subscription and leaves the job unready.
                        // Any other code is logged, and the job becomes ready after
                        // reShareLocationDelay. Both paths then report the failure to the
                        // subclass.
                        if (responseCode == 0) {
                            //remove the subscription
                            unsubscribe()
                        } else {
                            println("Failed subscribing to a share with code: ${responseCode} and message: ${responseMessage}")
                            Delay().runDelayed(ClientConfiguration.reShareLocationDelay.toInt(), object : DelayedWork() {
                                override fun run() {
                                    setReady()
                                }
                            })
                        }
                        onLocationResolutionDidFail(responseCode, responseMessage)
                    }
                }
            }
        )
    }

    override fun execute() {
        update()
    }

    internal open fun createBaseModel(): BaseModel {
        val model = BaseModel(true)

        return model
    }

    /**
     * Equal only for the same runtime class and alias. hashCode uses alias alone, which keeps it
     * consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Subscription

        if (alias != other.alias) return false

        return true
    }

    override fun hashCode(): Int {
        return alias.hashCode()
    }

    override fun toProperties(): Properties? {
        return SubscriptionProperties(
            alias = alias,
            getAsset = getAsset,
            locationType = locationType
        )
    }
}
