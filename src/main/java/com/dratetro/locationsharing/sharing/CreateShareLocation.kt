package com.dratetro.locationsharing.sharing

import com.dratetro.base.data.GuideLocation
import com.dratetro.locationsharing.model.BaseModel
import com.dratetro.locationsharing.model.ShareLocation
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.responses.ShareLocationUnpacker
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import kotlinx.serialization.Serializable

/**
 * CreateShareLocation is a [LockableJob] that can create a new share.
 * When writing code, try to use [share] instead of this class.
 *
 */
@Serializable
internal abstract class CreateShareLocation internal constructor(val location: GuideLocation) : LockableJob() {

	internal companion object {
		/**
		 * Creates a new share at [location] and reports the pintag to [onSuccess] or the failure to [onError].
		 */
		fun share(
			location: GuideLocation,
			onError: ((String) -> Unit)? = null,
			onSuccess: (String) -> Unit,
		) {
			// The anonymous subclass forwards both callbacks to the lambdas and starts at once.
			// With no onError given, failures are dropped.
			object : CreateShareLocation(location) {

				override fun onError(msg: String) {
					onError?.invoke(msg)
				}

				override fun onPintagCreated(pintag: String) {
					onSuccess.invoke(pintag)
				}

			}.execute()
		}
	}

	/**
	 * The argument order differs from GuideLocation, which takes floor before the building id.
	 */
	@Deprecated("Kept for backwards compatibility with iOS for now")
	internal constructor(lat: Double, lon: Double, building_id: Int, floor: Int): this(GuideLocation(lat, lon, floor, building_id))

	fun create() {
		// The job stays unready until one of the callbacks below has run.
		setUnready()
		val model = createBaseModel()
		val shareLocation = ShareLocation(location)
		model.addApiMethod(shareLocation)
		val api = API<ShareLocationUnpacker>()
		api.request(model, ShareLocationUnpacker::class, object :
			RequestCompleted<ShareLocationUnpacker>() {

			override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
				setReady()
				// A response code of 0 is not logged, but onError is still called.
				if (responseCode != 0)
					println("Failed creating a share with code: $responseCode and message: $responseMessage")

				onError(responseMessage)
			}

			override fun onRequestCompleted(response: ShareLocationUnpacker) {
				setReady()
				// Only the first share entry is read. If any step of this chain is null or the list
				// is empty, onError is called.
				val pintagString = response.response?.ShareLocation?.firstOrNull()?.pintag
				if (pintagString == null) {
					onError("No pintag in response")
					return
				}
				onPintagCreated(pintagString)
			}

		})
	}

	/**
	 * Creates the [BaseModel] for the request
	 */
	internal open fun createBaseModel(): BaseModel {
		// Open so subclasses can supply their own model for the request.
		return BaseModel(true)
	}

	override fun execute() {
		create()
	}

	/**
	 * Gets called, when creating a share has failed.
	 *
	 * @param msg The message describing the reason of failure
	 */
	abstract fun onError(msg: String)

	/**
	 * Called, when a new share has been created. Use this callback to get the pintag.
	 *
	 * @param pintag The new and unique [String] identifying the share
	 */
	abstract fun onPintagCreated(pintag: String)

}
