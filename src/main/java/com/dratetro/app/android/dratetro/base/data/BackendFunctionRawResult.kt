/*
 * Backend result that stores its raw JSON text in a mutable property.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep

@Keep
interface BackendFunctionRawResult {
    var rawJson: String
}
