/*
 * Collects RawApiRequest objects in insertion order and returns them as an array on build.
 */
package com.dratetro.locationsharing.utils

import com.dratetro.locationsharing.model.RawApiRequest

class RequestBuilder {
    private val requests = arrayListOf<RawApiRequest>()

    fun add(request: RawApiRequest) {
        requests.add(request)
    }

    fun build() = requests.toTypedArray()
}
