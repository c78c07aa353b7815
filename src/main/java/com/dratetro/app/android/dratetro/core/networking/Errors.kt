package com.dratetro.app.android.dratetro.core.networking

import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult

/**
 * ApiError is both a RuntimeException and a BackendFunctionResult, so it can be thrown or returned
 * as a result.
 */
class Errors {

	/**
	 * An error reported by the backend, with its code and message.
	 */
	data class ApiError(val code: Int, override val message: String? = ""): RuntimeException(), BackendFunctionResult
}
