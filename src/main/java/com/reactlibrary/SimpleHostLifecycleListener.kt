/*
 * Adapts React Native host lifecycle callbacks to lambdas passed in the constructor, so callers
 * supply only the resume, pause or destroy handlers they need; any that are omitted do nothing.
 */
package com.reactlibrary

import com.facebook.react.bridge.LifecycleEventListener

open class SimpleHostLifecycleListener(
    private val onHostResumed: () -> Unit = {},
    private val onHostPaused: () -> Unit = {},
    private val onHostDestroyed: () -> Unit = {}
) : LifecycleEventListener {

    override fun onHostDestroy() {
        onHostDestroyed.invoke()
    }

    override fun onHostPause() {
        onHostPaused.invoke()
    }

    override fun onHostResume() {
        onHostResumed.invoke()
    }
}
