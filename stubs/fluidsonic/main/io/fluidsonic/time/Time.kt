// Stands in for fluid-time (io.fluidsonic.time), which no registry here serves: the four
// extensions the code calls, handing on to kotlinx-datetime.
package io.fluidsonic.time

import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Time from this instant until [other]; negative when [other] lies before. */
infix fun Instant.durationUntil(other: Instant): Duration = other - this

/** Midnight, the first time of a day. */
val LocalTime.Companion.min: LocalTime get() = LocalTime(0, 0)

fun Instant.toLocalDate(timeZone: TimeZone): LocalDate = toLocalDateTime(timeZone).date

fun Instant.toLocalTime(timeZone: TimeZone): LocalTime = toLocalDateTime(timeZone).time
