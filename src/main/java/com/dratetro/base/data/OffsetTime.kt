/*
 * Pairs a time of day with a time zone and converts it to and from strings of hours, minutes,
 * seconds and an offset. encode writes zero-padded fields; decode parses with a regex and defaults
 * the missing parts.
 */
package com.dratetro.base.data

import com.dratetro.base.OffsetTimeSerializer
import io.fluidsonic.time.min
import io.fluidsonic.time.toLocalTime
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.serialization.Serializable

@Serializable(with = OffsetTimeSerializer::class)
data class OffsetTime(
	val localTime: LocalTime,
	val timeZone: TimeZone,
) {
	/**
	 * Keeps only the instant's UTC time of day and drops the date.
	 */
	constructor(instant: Instant) : this(
		localTime = instant.toLocalTime(TimeZone.UTC),
		timeZone = TimeZone.UTC,
	)

	fun encode(): String {
		val hour = localTime.hour.toString().padStart(length = 2, padChar = '0')
		val minute = localTime.minute.toString().padStart(length = 2, padChar = '0')
		val second = localTime.second.toString().padStart(length = 2, padChar = '0')
		// Strips a leading "UTC" from the zone id, so only the offset text follows the seconds.
		val offset = timeZone.toString().removePrefix(prefix = "UTC")
		return "$hour:$minute:$second$offset"
	}

	companion object {
		fun decode(isoSubString: String): OffsetTime {
			// Hour and minute are required; seconds and zone are optional. Group 4 holds the
			// seconds digits, and group 5 holds the whole zone suffix that is passed to
			// TimeZone.of.
			val regex = """([0-2]?[0-9]):([0-5][0-9])(:([0-5][0-9]))?([Z]|([+,-][0,1][0-9]:?[0,3]0))?""".toRegex()
			// Input that does not match the whole pattern gives LocalTime.min in UTC instead of
			// throwing.
			return regex.matchEntire(isoSubString)?.let {
				OffsetTime(
					localTime = LocalTime(
						hour = it.groups[1]?.value?.toInt() ?: 0,
						minute = it.groups[2]?.value?.toInt() ?: 0,
						second = it.groups[4]?.value?.toInt() ?: 0,
					),
					timeZone = it.groups[5]?.value?.let(block = TimeZone.Companion::of) ?: TimeZone.UTC,
				)
			} ?: OffsetTime(
				localTime = LocalTime.min,
				timeZone = TimeZone.UTC
			)
		}
	}
}
