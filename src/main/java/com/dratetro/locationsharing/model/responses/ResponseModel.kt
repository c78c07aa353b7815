/*
 * Gives response wrappers one success check that callers can use uniformly.
 */
package com.dratetro.locationsharing.model.responses

interface ResponseModel {

    fun isSuccessful(): Boolean

}
