package com.dratetro.routing

/**
 * Discards the previous value that put returns, so this can be used where Unit is expected.
 */
internal fun <K, V> MutableMap<K, V>.putEntry (key: K, value: V) {
    put(key, value)
}
