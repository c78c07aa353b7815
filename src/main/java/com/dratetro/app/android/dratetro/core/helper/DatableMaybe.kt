package com.dratetro.app.android.dratetro.core.helper

import com.dratetro.app.android.dratetro.base.simplification.Datable
import io.reactivex.Maybe
import io.reactivex.MaybeObserver

object DatableMaybe {

    /**
     * The remote source connects only once it has two subscribers. The cacher is always the first.
     * The second is either the stale-data branch or switchIfEmpty.
     */
    fun <T: Datable<*>> create(localSource: Maybe<T>,
                               remoteSource: Maybe<T>,
                               cacher: MaybeObserver<T>,
                               includeOutdated: Boolean = true
    ): Maybe<T> {
        // Share the remote source; it connects once two subscribers are attached
        val sharedRemote = remoteSource.toObservable().publish().autoConnect(2).firstElement()

        // Cache data received from the remote source
        sharedRemote.subscribe(cacher)

        // Properly complete with no value if local source errors
        return localSource
			.onErrorComplete()
			// Filter out outdated values unless they should be included
			.filter { includeOutdated || !it.dated }
			.doOnSuccess {
				// Stale values are still emitted when includeOutdated is set. Subscribing here
				// supplies the second subscriber, so a refresh reaches the cacher. Fresh data
				// never connects the remote, so the cacher is completed by hand.
				if (it.dated) {
                    // We have stale data, start receiving new
                    sharedRemote.subscribe({ }, { })
                } else {
                    // We have recent data, return it
                    cacher.onComplete()
                }
            }
            // Return new data if cannot get value locally or it is filtered out
            .switchIfEmpty(sharedRemote)
    }
}
