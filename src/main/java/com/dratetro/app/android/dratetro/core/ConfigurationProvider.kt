/*
 * Process-wide holder for both configurations, each null until assigned.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.CoreConfiguration

internal object ConfigurationProvider {
    var deprecated: Configuration? = null
    var configuration: CoreConfiguration? = null
}
