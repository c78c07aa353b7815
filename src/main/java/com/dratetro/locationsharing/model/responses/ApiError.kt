/*
 * Models an error response decoded from JSON, reading the "errorCode" key into code.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
  @SerialName("errorCode") val code: Int,
  val message: String,
  val success: Boolean = false
) : ResponseModel {
  /**
   * Reports failure whatever value the decoded success field holds.
   */
  override fun isSuccessful(): Boolean = false
}
