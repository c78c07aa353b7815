/*
 * Declares raw backend calls as a sealed kind of BackendFunctionResult, so every implementation
 * stays in this package and module.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep

@Keep
sealed interface RawBackendCall : BackendFunctionResult
