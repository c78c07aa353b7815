/*
 * Holds two notification callbacks, both defaulting to null results; the first takes a nullable
 * share.
 */
package com.dratetro.locationsharing.config

import android.app.Notification

import com.dratetro.locationsharing.sharing.SharedShare

data class PlatformConfiguration(
  internal val notification: (SharedShare?) -> Notification? = { null },
  internal val generalNotification: () -> Notification? = { null }
)
