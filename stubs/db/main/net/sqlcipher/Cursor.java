// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher 4.5.3),
// whose native library does not load on the JVM. As in the library, it is an android.database.Cursor, so these
// cursors can be handed to Android APIs. The cursors come from net.sqlcipher.database.SQLiteCursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
