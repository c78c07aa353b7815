/*
 * Finds the soonest instant at which any time trigger of a campaign fires. For each time trigger
 * it picks an anchor day and steps the trigger's local time forward by growing multiples of the
 * repeat period. It keeps the first step that lies inside the campaign window, is not before now
 * and passes the trigger's hour, weekday, month and year filters. The earliest match across all
 * triggers is returned.
 */
package com.dratetro.campaign

import com.dratetro.base.data.Campaign

import io.fluidsonic.time.toLocalDate

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object RepeatingCampaignEngine {

    /**
     * Gives the step for candidate number multiple: WEEK counts seven days per week, so multiple 3
     * gives 21 days, and NEVER is only reached with 0.
     */
    private fun Campaign.Trigger.Realm.Time.Frequency.toPeriod(multiple: Int) = when (this) {
        Campaign.Trigger.Realm.Time.Frequency.NEVER -> DateTimePeriod(days = multiple)
        Campaign.Trigger.Realm.Time.Frequency.HOUR -> DateTimePeriod(hours = multiple)
        Campaign.Trigger.Realm.Time.Frequency.DAY -> DateTimePeriod(days = multiple)
        Campaign.Trigger.Realm.Time.Frequency.WEEK -> DateTimePeriod(days = multiple * 7)
        Campaign.Trigger.Realm.Time.Frequency.MONTH -> DateTimePeriod(months = multiple)
    }

    private val oneSecond = 1.toDuration(DurationUnit.SECONDS)

    /**
     * Returns the winning trigger with its instant, or null when no trigger has a qualifying
     * occurrence.
     */
    fun nextOccurrence(campaign: Campaign, exact: Boolean = false, now: Instant = Clock.System.now()): Pair<Campaign.Trigger, Instant>? {
        // Unless exact, occurrences that passed within the last second still count
        val now = if (exact) now else now - oneSecond
        val from = campaign.constraints.duration.from ?: Instant.DISTANT_PAST
        // The UTC calendar day of the window start anchors every occurrence, except for repeats
        // without a start, which are anchored on a day in step with it shortly before now.
        val date = from.toLocalDate(TimeZone.UTC)
        val to = campaign.constraints.duration.to ?: Instant.DISTANT_FUTURE
        val triggers = campaign.triggers.filterIsInstance<Campaign.Trigger.TimeTrigger>()
        // A campaign whose window ends before it starts, or that has no time triggers, has no
        // occurrence.
        if (to < from || triggers.isEmpty()) return null
        return triggers.mapNotNull { trigger ->
            val limit: Int = if (trigger.config.repeat == Campaign.Trigger.Realm.Time.Frequency.NEVER) 0 else Int.MAX_VALUE
            val anchor = if (campaign.constraints.duration.from != null) date else {
                // Starting two days before now begins the search slightly in the past, so the
                // steps reach the first occurrence not before now.
                val near = (now - 2.toDuration(DurationUnit.DAYS)).toLocalDate(TimeZone.UTC)
                when (trigger.config.repeat) {
                    Campaign.Trigger.Realm.Time.Frequency.NEVER -> date
                    Campaign.Trigger.Realm.Time.Frequency.HOUR, Campaign.Trigger.Realm.Time.Frequency.DAY -> near
                    // Whole weeks on from the start day, so the weekday stays.
                    Campaign.Trigger.Realm.Time.Frequency.WEEK -> date.plus(date.daysUntil(near) / 7 * 7, DateTimeUnit.DAY)
                    // The start day is December 31st, which every year has, so month ends stay.
                    Campaign.Trigger.Realm.Time.Frequency.MONTH -> LocalDate(near.year - 1, date.monthNumber, date.dayOfMonth)
                }
            }
            return@mapNotNull (0..limit).asSequence()
                .map {
                    val frequency = trigger.config.repeat.toPeriod(it)
                    // The config's trigger time is used when set, otherwise its time, and only its
                    // local time and zone matter.
                    val trig = trigger.config.trigger ?: trigger.config.time
                    // The period is added in UTC, so HOUR steps are exact hours whatever the
                    // trigger zone's daylight saving; for example, 09:00 UTC gives 09:00, 10:00,
                    // 11:00.
                    trigger to trig.localTime.atDate(anchor).toInstant(trig.timeZone).plus(frequency, TimeZone.UTC)
                }
                // Candidates only grow, so none after the window's end can match.
                .takeWhile { it.second <= to }
                .find {
                    if (it.second < from || it.second > to) return@find false
                    // Only an occurrence strictly before now is past, so one exactly at now still
                    // counts.
                    if (now > it.second) return@find false
                    val time = it.second.toLocalDateTime(TimeZone.UTC)
                    // A null filter lets everything through, because only a non-null list lacking
                    // the value gives false; all filters read UTC time, not the trigger's zone.
                    if (trigger.config.activeHours?.contains(time.hour) == false) return@find false
                    // Weekdays are ordinals with Monday as 0.
                    if (trigger.config.activeWeekdays?.contains(time.dayOfWeek.ordinal) == false) return@find false
                    // Months are zero-based here, so January is 0.
                    if (trigger.config.activeMonths?.contains(time.monthNumber - 1) == false) return@find false
                    if (trigger.config.activeYears?.contains(time.year) == false) return@find false
                    return@find true
                }
        }.minByOrNull { it.second }
    }

}
