// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (4.5.3): the root of its database errors.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }
}
