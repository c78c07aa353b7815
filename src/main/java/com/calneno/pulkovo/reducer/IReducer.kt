/*
 * Declares a reducer interface whose default reduce method accepts a measure record and returns
 * nothing.
 */
package com.calneno.pulkovo.reducer

import com.calneno.pulkovo.operations.IMeasureRecord

interface IReducer {

    fun reduce(record: IMeasureRecord){
        val executionStartTime = System.currentTimeMillis()
        val executionEndTime = System.currentTimeMillis()
    }

}
