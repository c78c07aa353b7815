/*
 * Sends each measurement record to Timber under the tag given at construction, formatting its
 * duration as seconds. The log level rises with the duration, from verbose for the fastest records
 * to error for the slowest. Each level logs the label, the duration divided by 1000 and shown in
 * the default locale, and the optional payload.
 */
package com.dratetro

import com.calneno.pulkovo.operations.IMeasureRecord
import com.calneno.pulkovo.reducer.IReducer

import java.text.NumberFormat
import java.util.Locale

import timber.log.Timber

class PulkovoTimberLogger(private val logTag: String) : IReducer {
    override fun reduce(record: IMeasureRecord) {
        // Timber applies a tag only to the next log call, so it must be set right before the when,
        // whose branches each make exactly one call.
        Timber.tag(logTag)
        // Kotlin takes the first matching branch, so a shared bound goes to the lower level: 2000
        // is verbose and 2001 is debug. Likewise 5000 is debug and 10000 is info. Negative
        // durations and anything above 15000 fall to error. For example, 3500 logs at debug as 3.5
        // seconds in an English locale.
        when (record.duration()) {
            in 0..2000 -> Timber.v(
                "%s took %s seconds, data %s",
                record.label(),
                NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(record.duration() / 1000.0),
                record.optionalPayload()
            )

            in 2000..5000 -> Timber.d(
                "%s took %s seconds, data %s",
                record.label(),
                NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(record.duration() / 1000.0),
                record.optionalPayload()
            )

            in 5000..10_000 -> Timber.i(
                "%s took %s seconds, data %s",
                record.label(),
                NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(record.duration() / 1000.0),
                record.optionalPayload()
            )

            in 10_000..15_000 -> Timber.w(
                "%s took %s seconds, data %s",
                record.label(),
                NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(record.duration() / 1000.0),
                record.optionalPayload()
            )

            else -> Timber.e(
                "%s took %s seconds, data %s",
                record.label(),
                NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(record.duration() / 1000.0),
                record.optionalPayload()
            )
        }
    }

}
