/*
 * Bundles the API client configuration with an optional platform configuration that only this
 * module can see.
 */
package com.dratetro.locationsharing

import com.dratetro.locationsharing.config.ClientConfiguration
import com.dratetro.locationsharing.config.PlatformConfiguration

data class Configuration(
    var apiClient: ClientConfiguration,
    internal val platform: PlatformConfiguration? = null
)
