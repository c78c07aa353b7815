/*
 * Checks when RepeatingCampaignEngine.nextOccurrence schedules a campaign whose only trigger fires
 * at 10:00 UTC, for each repeat frequency. campaign builds that campaign with an optional weekday
 * filter and a duration window, and next returns the second element of the result pair, the next
 * Instant, or null when there is none.
 */
package com.dratetro.campaign

import com.dratetro.base.data.Campaign
import com.dratetro.base.data.Campaign.Trigger.Realm.Time.Frequency
import com.dratetro.base.data.OffsetTime
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RepeatingCampaignEngineTest {
    private fun campaign(repeat: Frequency, weekdays: List<Int>? = null, to: Instant? = null, from: Instant? = Instant.parse("2024-01-31T00:00:00Z")) = Campaign(
        id = 1, guideID = 1, type = setOf(Campaign.Type.CAMPAIGN), categories = emptySet(),
        event = Campaign.Event("Reminder"),
        constraints = Campaign.Constraints(Campaign.Duration(from, to), Campaign.CoolDown(), Campaign.Weather()),
        triggers = setOf(Campaign.Trigger.TimeTrigger(7, Campaign.Trigger.Realm.Time(OffsetTime(LocalTime(10, 0), TimeZone.UTC), repeat = repeat, activeWeekdays = weekdays)))
    )

    private fun next(repeat: Frequency, now: String, weekdays: List<Int>? = null, to: Instant? = null, from: Instant? = Instant.parse("2024-01-31T00:00:00Z")) =
        RepeatingCampaignEngine.nextOccurrence(campaign(repeat, weekdays, to, from), true, Instant.parse(now))?.second

    @Test
    fun nextOccurrenceForEachFrequency() {
        val now = "2024-03-05T12:30:00Z"
        // Without repetition the only occurrence is 10:00 on the start day: found at 09:00 that
        // day, null once that day is over.
        assertEquals(Instant.parse("2024-01-31T10:00:00Z"), next(Frequency.NEVER, "2024-01-31T09:00:00Z"))
        assertNull(next(Frequency.NEVER, now))
        // At 12:30 the next hourly occurrence is 13:00, keeping the trigger's zero minutes; the
        // daily one is 10:00 the next day.
        assertEquals(Instant.parse("2024-03-05T13:00:00Z"), next(Frequency.HOUR, now))
        assertEquals(Instant.parse("2024-03-06T10:00:00Z"), next(Frequency.DAY, now))
        // Weekly counts from the start's weekday: the answer lies 35 days, five whole weeks, after
        // the start.
        assertEquals(Instant.parse("2024-03-06T10:00:00Z"), next(Frequency.WEEK, now))
        // Months count from the 31st of January: February 29th, then March 31st.
        assertEquals(Instant.parse("2024-03-31T10:00:00Z"), next(Frequency.MONTH, now))
    }

    @Test
    fun filtersAndTheEndOfTheWindowApply() {
        val now = "2024-03-05T12:30:00Z"
        // Saturdays only (Monday is 0).
        assertEquals(Instant.parse("2024-03-09T10:00:00Z"), next(Frequency.DAY, now, listOf(5)))
        // The window ends at 09:00 on the day of the next weekly occurrence, an hour before it, so
        // none remains.
        assertNull(next(Frequency.WEEK, now, to = Instant.parse("2024-03-06T09:00:00Z")))
    }

    /**
     * The 5-second limit fails the test if a search without a start runs too long.
     */
    @Test(timeout = 5000)
    fun repeatsWithoutAStartAreFoundNearNow() {
        val now = "2024-03-05T12:30:00Z"
        // Without a start, each frequency gives the same instants as with one.
        assertEquals(Instant.parse("2024-03-05T13:00:00Z"), next(Frequency.HOUR, now, from = null))
        assertEquals(Instant.parse("2024-03-06T10:00:00Z"), next(Frequency.DAY, now, from = null))
        assertEquals(Instant.parse("2024-03-31T10:00:00Z"), next(Frequency.MONTH, now, from = null))
    }
}
