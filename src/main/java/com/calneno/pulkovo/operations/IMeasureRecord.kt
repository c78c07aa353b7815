package com.calneno.pulkovo.operations

/**
 * One measured operation, handed to an [com.calneno.pulkovo.reducer.IReducer].
 */
interface IMeasureRecord {
    /** Milliseconds the operation took. */
    fun duration(): Long

    fun label(): String

    fun optionalPayload(): Any?
}
