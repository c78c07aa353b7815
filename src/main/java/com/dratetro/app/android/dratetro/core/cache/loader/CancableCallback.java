package com.dratetro.app.android.dratetro.core.cache.loader;

/**
 * An interface that allows callback that can be cancelled.
 */
public interface CancableCallback {
	/**
	 * Lets an owner mark a pending callback as unwanted; callers decide whether to check it.
	 */
	boolean isCanceled();
	void setCanceled(boolean canceled);
}
