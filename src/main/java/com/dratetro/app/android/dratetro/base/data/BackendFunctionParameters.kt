/*
 * Marker base class for backend call parameters, kept from code shrinking by @Keep.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep

@Keep
abstract class BackendFunctionParameters
