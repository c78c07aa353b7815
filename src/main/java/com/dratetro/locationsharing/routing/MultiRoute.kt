package com.dratetro.locationsharing.routing

import com.dratetro.base.data.GuideLocation
import com.dratetro.base.routing.IRouteNode
import com.dratetro.base.routing.RouteFlavor
import com.dratetro.locationsharing.model.responses.ResponseModel
import com.dratetro.locationsharing.model.routing.requests.GetMultiRouteByIdRequest
import com.dratetro.locationsharing.model.routing.responses.GetMultiRouteByIdUnpacker
import com.dratetro.locationsharing.model.worker.LockableJob
import com.dratetro.locationsharing.networking.API
import com.dratetro.locationsharing.networking.RequestCompleted
import com.dratetro.routing.Navigator
import kotlinx.serialization.Serializable

/**
 * MultiRoute is a [LockableJob] that wraps fetching routes to several destinations by the ID of the multi route.
 *
 * @param location The target of the multi route.
 * @param multiRouteID The request Id of the multi route.
 * @param flavor The [RouteFlavor] that is used during calculation.
 *
 */
@Serializable
abstract class MultiRoute(
	private val location: GuideLocation,
	private val multiRouteID: Int,
	private val flavor: RouteFlavor = Navigator.routingFlavor
) : LockableJob() {

	private fun create() {
		// The job stays unready until one of the request callbacks runs; both callbacks restore
		// readiness before calling the subclass.
		setUnready()
		val model = createBaseModel()
		val request = GetMultiRouteByIdRequest(location, multiRouteID, flavor.name)
		model.addApiMethod(request)
		val api = API<GetMultiRouteByIdUnpacker>()
		api.request(model, GetMultiRouteByIdUnpacker::class, object :
			RequestCompleted<GetMultiRouteByIdUnpacker>() {
			override fun onRequestFailed(
				parsedResponse: ResponseModel?,
				responseCode: Int,
				responseMessage: String,
			) {
				// Readiness is restored first so the job is free again whatever onError does.
				setReady()
				// A response code of 0 is not logged, but onError is still called.
				if (responseCode != 0)
					println("Failed getting MultiRouteById with code: $responseCode and message: $responseMessage")

				onError(responseMessage)
			}

			override fun onRequestCompleted(response: GetMultiRouteByIdUnpacker) {
				setReady()
				// When the response holds no multi route list, onMultiRoute is never called. Only the
				// first entry is converted to route nodes.
				response.response?.multiDestRouteById?.let {
					onMultiRoute(it.firstOrNull()?.toRouteNodes())
				}
			}

		})
	}

	override fun execute() {
		// Running the job only issues the request; the result is delivered through onMultiRoute or
		// onError.
		create()
	}

	/**
	 * Gets called, when fetching the multi route has failed.
	 * @param msg The message describing the reason of failure
	 */
	abstract fun onError(msg: String)

	/**
	 * Returns the requested multi route as a list of nodes.
	 * @param multiRoute possible multi route
	 */
	abstract fun onMultiRoute(multiRoute: List<List<IRouteNode>?>?)

}
