// Stand-in for the forked VTM library (org.oscim.backend.DateTimeAdapter): the clock the map
// animates by (the fork adds getCurrentMillis). Android's backend sets its uptime clock.
package org.oscim.backend;

public abstract class DateTimeAdapter {
    public static DateTimeAdapter instance = new DateTimeAdapter() {
        @Override
        public long getCurrentMillis() {
            return System.currentTimeMillis();
        }
    };

    public static void init(DateTimeAdapter adapter) {
        instance = adapter;
    }

    public abstract long getCurrentMillis();
}
