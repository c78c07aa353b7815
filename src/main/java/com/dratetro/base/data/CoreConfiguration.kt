package com.dratetro.base.data

/**
 * High level configuration settings.
 *
 * @param userLocationFallback If your users don't have a location this defines if they are placed on their guide location or if no location is set.
 */
data class CoreConfiguration(
    val userLocationFallback: LocationFallbacks = LocationFallbacks.GUIDE,
) {
    enum class LocationFallbacks {
        NONE,
        GUIDE;

        companion object {
            /**
             * A null name falls back to GUIDE. An unknown or differently cased name throws from
             * valueOf.
             */
            fun get(name: String?) = if (name != null) valueOf(name) else GUIDE
        }
    }
}
