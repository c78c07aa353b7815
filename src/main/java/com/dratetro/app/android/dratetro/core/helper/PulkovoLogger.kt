/*
 * Reduces each measurement record by writing its string form to the verbose log under the given
 * tag.
 */
package com.dratetro.app.android.dratetro.core.helper

import android.util.Log
import com.calneno.pulkovo.operations.IMeasureRecord
import com.calneno.pulkovo.reducer.IReducer

class PulkovoLogger(private val tag: String = "ElapsedTime") : IReducer {
	override fun reduce(record: IMeasureRecord) {
		Log.v(tag, record.toString())
	}

}
