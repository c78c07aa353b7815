package com.dratetro.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Reads SQLite's `CURRENT_TIMESTAMP` text ("YYYY-MM-DD HH:MM:SS", UTC) and ISO-8601 text with or
 * without fraction and offset; text without an offset is taken as UTC.
 */
fun Instant.Companion.decode(text: String): Instant {
    val iso = text.trim().replaceFirst(' ', 'T')
    return runCatching { parse(iso) }.getOrElse { LocalDateTime.parse(iso).toInstant(TimeZone.UTC) }
}

/**
 * Writes "YYYY-MM-DD HH:MM:SS" in UTC, the form of SQLite's `CURRENT_TIMESTAMP`, which
 * `DATETIME()` reads and which sorts like the time it stands for.
 */
fun Instant.encode(): String = toLocalDateTime(TimeZone.UTC).let {
    "%04d-%02d-%02d %02d:%02d:%02d".format(it.year, it.monthNumber, it.dayOfMonth, it.hour, it.minute, it.second)
}
