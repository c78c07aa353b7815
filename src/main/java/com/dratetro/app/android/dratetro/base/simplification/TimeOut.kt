package com.dratetro.app.android.dratetro.base.simplification

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * How long cached data, lookups and notifications stay fresh.
 */
enum class TimeOut(private val timeout: Duration) {
    CAMPAIGN(Duration.ofHours(1)),
    GUIDE(Duration.ofDays(1)),
    GUIDE_API_LOOKUP(Duration.ofHours(1)),
    GUIDE_BLE_LOOKUP(Duration.ofMinutes(1)),
    GUIDE_LIST(Duration.ofDays(1)),
    GUIDE_NOTIFICATION_DIFFERENT(Duration.ofHours(1)),
    GUIDE_NOTIFICATION_SAME(Duration.ofDays(1)),
    IMAGE(Duration.ofDays(7)),
    NOTIFICATION_LOW_BATTERY(Duration.ofMinutes(30)),
    ROUTE_RECALCULATION(Duration.ofSeconds(10)),
    USER_POSITION(Duration.ofSeconds(30));

    fun get(): Duration = timeout

    /** Whether the timeout has passed since [time]; it has when there is no time. */
    fun hasPassed(time: Instant?): Boolean = hasPassed(timeout, time)

    /** The oldest time that has not timed out yet, moved by [offset]. */
    fun getBestAfterDate(offset: Duration = Duration.ZERO): Instant = Instant.now(Clock.systemUTC()).minus(timeout).plus(offset)

    companion object {
        @JvmStatic
        fun hasPassed(ttl: Duration, time: Instant?): Boolean = time == null || time.isBefore(Instant.now(Clock.systemUTC()).minus(ttl))
    }
}
