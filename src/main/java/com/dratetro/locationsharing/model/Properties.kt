/*
 * Declares an empty serializable sealed root type, with no members of its own.
 */
package com.dratetro.locationsharing.model

import kotlinx.serialization.Serializable

@Serializable
sealed class Properties
