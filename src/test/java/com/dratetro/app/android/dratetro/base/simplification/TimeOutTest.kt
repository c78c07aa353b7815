/*
 * Checks TimeOut.IMAGE: a null time counts as passed, a time one second older than the timeout has
 * passed, and one 60 seconds newer has not.
 */
package com.dratetro.app.android.dratetro.base.simplification

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.Instant

class TimeOutTest {
    @Test
    fun hasPassedOnlyOnceTheTimeoutIsOver() {
        val now = Instant.now()
        assertTrue(TimeOut.IMAGE.hasPassed(null))
        assertTrue(TimeOut.IMAGE.hasPassed(now.minus(TimeOut.IMAGE.get()).minusSeconds(1)))
        assertFalse(TimeOut.IMAGE.hasPassed(now.minus(TimeOut.IMAGE.get()).plusSeconds(60)))
        // getBestAfterDate must be later than now minus the timeout minus one second.
        assertTrue(TimeOut.IMAGE.getBestAfterDate().isAfter(now.minus(TimeOut.IMAGE.get()).minusSeconds(1)))
    }
}
