/*
 * Converts times between text, threeten Instants, kotlinx Instants and threeten OffsetTimes, using
 * UTC when no offset is given. parse reads either epoch seconds or a formatted timestamp, and
 * encode writes a form that parse reads back. hasPassed hands the parsed time to the timeout.
 */
package com.dratetro.app.android.dratetro.base.simplification

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

class Instants {
    companion object {
        @JvmStatic
        fun parse(text: String): Instant {
            // The T separator, the space, the milliseconds and the offset are each optional; when
            // no offset is given, the UTC zone is applied.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd['T'][ ]HH:mm:ss[.SSS][X]").withZone(ZoneOffset.UTC)

            return try {
                // Text made only of digits, such as "60", is read as seconds since the epoch.
                text.toLong().let { Instant.ofEpochSecond(it) }
            } catch (nfe: NumberFormatException) {
                // Text that fails this pattern throws DateTimeParseException, which hasPassed
                // catches.
                formatter.parse(text, Instant.FROM)
            }
        }

        fun encode(time: Instant): String {
            val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
            return formatter.format(time)
        }

        fun hasPassed(timeout: TimeOut, text: String): Boolean {
            return try {
                timeout.hasPassed(parse(text))
            } catch (dtpe: DateTimeParseException) {
                // Text that cannot be parsed counts as already passed.
                true
            }
        }

        fun map(instant: Instant?): kotlinx.datetime.Instant? {
            if (instant == null) {
                return null
            }

            // Sub-second precision is dropped here and in the reverse mapping.
            return kotlinx.datetime.Instant.fromEpochSeconds(instant.epochSecond)
        }

        fun map(instant: kotlinx.datetime.Instant?): Instant? {
            if (instant == null) {
                return null
            }

            return Instant.ofEpochSecond(instant.epochSeconds)
        }

        fun map(time: com.dratetro.base.data.OffsetTime?): org.threeten.bp.OffsetTime? {
            if (time == null) {
                return null
            }

            val hour = time.localTime.hour
            val minute = time.localTime.minute
            val second = time.localTime.second
            val nanos = time.localTime.nanosecond

            // An id such as "UTC+02:00" gives the offset +02:00, while a bare "UTC" leaves nothing
            // and falls back to UTC.
            val zoneOffset = time.timeZone.id.removePrefix("UTC").takeIf { it.isNotEmpty() }
                    ?.let { ZoneOffset.of(it) }
                    ?: ZoneOffset.UTC

            return org.threeten.bp.OffsetTime.of(hour, minute, second, nanos, zoneOffset)
        }
    }
}
