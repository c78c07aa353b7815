/*
 * Checks how Campaign.decode reads a campaign JSON into which each test puts its own weather list.
 * Wire names map to enum values, a trigger without a time is dropped while the one with a time is
 * kept, and an unknown weather name affects only the conditions.
 */
package com.dratetro.base.data

import org.junit.Assert.assertEquals
import org.junit.Test

class CampaignTest {
    /**
     * Trigger 7 has a time and trigger 8 has none; !! fails the test if decode returns null.
     */
    private fun decode(weather: String) = Campaign.decode("""
        {"id": 5, "building_id": 1, "created_on": "2024-01-01 10:00:00", "type": ["NEWS"], "categories": [],
         "event": {"name": "Coffee", "type": "ROOMSITE"},
         "constraints": {"duration": {"from": "2024-01-01T00:00:00Z"}, "cooldown": {}, "weather": {"weather": $weather}},
         "triggers": [{"type": "TIME", "id": 7, "config": {"time": "12:00:00", "repeat": "day"}},
                      {"type": "TIME", "id": 8, "config": {"repeat": "day"}}]}
    """)!!

    @Test
    fun decodeKeepsGoodTriggersAndReadsWireNames() {
        val campaign = decode("""["sunny", "clear sky"]""")
        // The wire type ROOMSITE reads as Event.Type.ROOM.
        assertEquals(Campaign.Event.Type.ROOM, campaign.event.type)
        // The names sunny and clear sky map to SUNNY and CLEAR.
        assertEquals(setOf(Campaign.Weather.Condition.SUNNY, Campaign.Weather.Condition.CLEAR), campaign.constraints.weather.conditions)
        assertEquals(listOf(7), campaign.triggers.map { it.id })
        assertEquals(Campaign.Trigger.Realm.Time.Frequency.DAY, (campaign.triggers.single() as Campaign.Trigger.TimeTrigger).config.repeat)
    }

    @Test
    fun unknownWeatherEmptiesOnlyTheConditions() {
        val campaign = decode("""["sunny", "fog"]""")
        // One unknown name, fog, leaves the whole condition set empty instead of failing the
        // decode.
        assertEquals(emptySet<Campaign.Weather.Condition>(), campaign.constraints.weather.conditions)
        assertEquals(listOf(7), campaign.triggers.map { it.id })
    }
}
