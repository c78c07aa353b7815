/*
 * Static entry point that forwards an array of raw requests and their completion callback to a new
 * UnifiedApi instance.
 */
package com.dratetro.locationsharing.networking

import com.dratetro.locationsharing.model.RawApiRequest

class Unified {
    companion object {
        fun unified(
            unified: Array<RawApiRequest>,
            onComplete: UnifiedRequestCompleted,
        ) {
            UnifiedApi().request(*unified, onComplete = onComplete)
        }
    }
}
