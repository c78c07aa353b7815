/*
 * Checks Instant.encode and Instant.decode against SQLite's DATETIME through an in-memory JDBC
 * connection, and checks the angle helpers in Maths on negative and wrapping values.
 */
package com.dratetro.utils

import java.sql.DriverManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class InstantsTest {
    @Test
    fun encodedTimeIsWhatSqliteDatetimeReadsAndWrites() {
        // The last second of a leap day, so adding one second rolls over both day and month.
        val time = Instant.parse("2024-02-29T23:59:59Z")
        DriverManager.getConnection("jdbc:sqlite::memory:").use { connection ->
            connection.prepareStatement("SELECT DATETIME(?), DATETIME(?, '+1 seconds')").use { statement ->
                statement.setString(1, time.encode())
                statement.setString(2, time.encode())
                statement.executeQuery().use {
                    // DATETIME prints YYYY-MM-DD HH:MM:SS, so equality means encode writes that
                    // form, here 2024-02-29 23:59:59.
                    assertEquals(time.encode(), it.getString(1))
                    // SQLite gives 2024-03-01 00:00:00, which decode must read back as the next
                    // second.
                    assertEquals(time + 1.seconds, Instant.decode(it.getString(2)))
                }
            }
        }
    }

    @Test
    fun decodeTakesIsoTextWithAndWithoutOffset() {
        // 10:00:00.500 at +02:00 is 08:00:00.5 in UTC.
        assertEquals(Instant.parse("2024-03-01T08:00:00.5Z"), Instant.decode("2024-03-01T10:00:00.500+02:00"))
        // Text without an offset is read as UTC.
        assertEquals(Instant.parse("2024-03-01T10:00:00Z"), Instant.decode("2024-03-01T10:00:00"))
    }

    @Test
    fun anglesWrapOntoTheCircle() {
        // Unlike Kotlin's %, which gives -90 here, mod returns a value within 0 to 360.
        assertEquals(270.0, Maths.mod(-90.0, 360.0), 0.0)
        // 350 lies 10 short of 360, so the signed distance to zero is -10; -350 lies 10 past -360,
        // giving +10.
        assertEquals(-10.0, Maths.distanceToZero360(350.0), 0.0)
        assertEquals(10.0, Maths.distanceToZero360(-350.0), 0.0)
    }
}
